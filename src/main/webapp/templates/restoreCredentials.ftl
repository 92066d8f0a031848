<#ftl output_format="HTML">
<#assign ctx = springMacroRequestContext.contextPath>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Restore password - Management Server</title>
    <link rel="icon" type="image/x-icon" href="${ctx}/favicon.ico">
</head>
<body>
    <h1>Restore password</h1>
    <#if error??>
        <p class="error">${error}</p>
    </#if>
    <#if success??>
        <p class="info">${success}</p>
    <#else>
        <p>Enter your user name: an e-mail with a link to choose a new password is sent to your address.</p>
        <form method="post" action="${ctx}/restoreCredentials.htm">
            <input type="hidden" name="action" value="restore">
            <p>
                <label for="username">User name</label><br>
                <input type="text" id="username" name="username" autofocus>
            </p>
            <#if Request._csrf??>
                <input type="hidden" name="${Request._csrf.parameterName}" value="${Request._csrf.token}">
            </#if>
            <p><button type="submit">Send</button></p>
        </form>
    </#if>
    <p><a href="${ctx}/login.htm">Back to the login page</a></p>
</body>
</html>
