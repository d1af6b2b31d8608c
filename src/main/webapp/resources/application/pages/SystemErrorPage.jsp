<%-- The system error page of SecurityFilter: a posted value was refused as tampered with (e.g. encoded more than
     once), and the request was not carried out. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head>
<title>System error</title>
</head>
<body>
<h2>System error</h2>
<p>The request was not carried out: it holds a value that is not allowed.</p>
<p><a href="<%= request.getContextPath() %>/">Start page</a></p>
</body>
</html>
