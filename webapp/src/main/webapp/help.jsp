<%@ page contentType="text/html;charset=UTF-8"
         import="java.io.InputStream, java.nio.charset.StandardCharsets, org.pegdown.Extensions, org.pegdown.LinkRenderer, org.pegdown.PegDownProcessor, org.pegdown.ast.RootNode, com.talsarix.pdf2data.webapp.servlet.HelpServlet" %>
<%
    // The help text is markdown; code spans over several lines become <pre> blocks.
    String markdown;
    try (InputStream in = application.getResourceAsStream("/WEB-INF/help.md")) {
        markdown = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    RootNode root = new PegDownProcessor(Extensions.NONE).parseMarkdown(markdown.toCharArray());
    String help = new HelpServlet.CustomHtmlSerializer(new LinkRenderer()).toHtml(root);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>pdf2data: help</title>
</head>
<body>
<p><a href="loadTemplate">Template</a> | <a href="parseFile">Recognize a file</a> | <b>Help</b> | <a href="privacyPolicy">Privacy policy</a></p>
<%= help %>
</body>
</html>
