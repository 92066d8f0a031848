<#ftl output_format="HTML">
<#assign ctx = springMacroRequestContext.contextPath>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Change password - Management Server</title>
    <link rel="icon" type="image/x-icon" href="${ctx}/favicon.ico">
</head>
<body>
    <h1>Choose a new password</h1>
    <#if error??>
        <p class="error">${error}</p>
    </#if>
    <#if success??>
        <p class="info">${success}</p>
        <p><a href="${ctx}/login.htm">Log in</a></p>
    <#else>
        <form method="post" action="${ctx}/changePassword.htm">
            <input type="hidden" name="action" value="change">
            <input type="hidden" name="key" value="${(RequestParameters.key)!""}">
            <p>
                <label for="password">New password</label><br>
                <input type="password" id="password" name="password" autofocus required>
            </p>
            <p>
                <label for="passwordConfirmation">Repeat the new password</label><br>
                <input type="password" id="passwordConfirmation" name="passwordConfirmation" required>
            </p>
            <#if Request._csrf??>
                <input type="hidden" name="${Request._csrf.parameterName}" value="${Request._csrf.token}">
            </#if>
            <p><button type="submit">Change password</button></p>
        </form>
    </#if>
</body>
</html>
