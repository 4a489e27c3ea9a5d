<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>pdf2data: privacy policy</title>
</head>
<body>
<p><a href="loadTemplate">Template</a> | <a href="parseFile">Recognize a file</a> | <a href="help">Help</a> | <b>Privacy policy</b></p>
<h1>Privacy policy</h1>
<p>This application keeps the PDF files you upload, and the results made from them, in a folder on
its server, to show them to you during your session. It sends them nowhere else and does not look at
them for any other purpose. The files stay there until the people running the server delete them.</p>
<p>It sets one cookie, the session cookie, which joins your requests together. It collects nothing
else about you and uses no tracking.</p>
</body>
</html>
