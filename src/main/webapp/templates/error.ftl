<#ftl output_format="HTML">
<#assign ctx = springMacroRequestContext.contextPath>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Error - Management Server</title>
    <link rel="icon" type="image/x-icon" href="${ctx}/favicon.ico">
</head>
<body>
    <h1>Error</h1>
    <#if status??>
        <p>${status} ${(error)!""}</p>
        <#if message?? && message?has_content>
            <p>${message}</p>
        </#if>
    <#else>
        <p>The link is not valid, or it has been used already. You can ask for a new one.</p>
        <p><a href="${ctx}/restoreCredentials.htm?action=restore">Restore password</a></p>
    </#if>
    <p><a href="${ctx}/login.htm">Back to the login page</a></p>
</body>
</html>
