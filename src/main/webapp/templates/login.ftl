<#ftl output_format="HTML">
<#assign ctx = springMacroRequestContext.contextPath>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Log in - Management Server</title>
    <link rel="icon" type="image/x-icon" href="${ctx}/favicon.ico">
</head>
<body>
    <h1>Management Server</h1>
    <#if RequestParameters.loginError??>
        <#assign failure = (Session.SPRING_SECURITY_LAST_EXCEPTION.message)!"Bad credentials">
        <p class="error"><#if failure == "Bad credentials">The user name or password is not correct.<#else>${failure}</#if></p>
    </#if>
    <#if RequestParameters.loggedout??>
        <p class="info">You have logged out.</p>
    </#if>
    <form method="post" action="${ctx}/login">
        <p>
            <label for="username">User name</label><br>
            <input type="text" id="username" name="username" autofocus required>
        </p>
        <p>
            <label for="password">Password</label><br>
            <input type="password" id="password" name="password" required>
        </p>
        <p>
            <label><input type="checkbox" name="remember-me"> Remember me</label>
        </p>
        <#if Request._csrf??>
            <input type="hidden" name="${Request._csrf.parameterName}" value="${Request._csrf.token}">
        </#if>
        <p><button type="submit">Log in</button></p>
    </form>
    <p><a href="${ctx}/restoreCredentials.htm?action=restore">Forgot your password?</a></p>
</body>
</html>
