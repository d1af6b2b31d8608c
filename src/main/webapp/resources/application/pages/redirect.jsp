<%-- After a login on the system repository (AdminLogin.sendredirectToJSP): sends the browser back to the
     login form's address saved in the session, which completes the login without the login-screen flag. --%>
<%
	String adminHomeURL = (String) session.getAttribute("AdminHomeURL");
	response.sendRedirect(adminHomeURL != null ? adminHomeURL : request.getContextPath() + "/");
%>
