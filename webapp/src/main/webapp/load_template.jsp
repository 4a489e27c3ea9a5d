<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>pdf2data: template</title>
</head>
<body>
<p><b>Template</b> | <a href="parseFile">Recognize a file</a> | <a href="help">Help</a> | <a href="privacyPolicy">Privacy policy</a></p>
<h1>1. Make a template</h1>
<p>A template is a PDF with rectangle annotations: each names a data field and lists its selectors
(<a href="help">how to annotate</a>).</p>
<form id="upload" method="post" action="loadTemplate" enctype="multipart/form-data">
    Your template PDF: <input type="file" name="file" accept=".pdf,application/pdf" required>
    <button type="submit">Upload and parse</button>
</form>
<p>Or <button id="sample" type="button">take the quick-start sample</button>
(<a href="files/quick_start_sample.pdf">see it</a>).</p>
<p id="status"></p>
<p id="name"></p>
<p><img id="thumbnail" alt="" style="border: 1px solid #999; display: none"></p>
<p id="permission"></p>
<div id="report"></div>
<script>
function $(id) { return document.getElementById(id); }

function post(url, body) {
    return fetch(url, {method: 'POST', body: body});
}

// Parses the template just loaded; a refused load leaves none, and the report then shows why.
async function parse() {
    if (await (await fetch('viewTemplate')).json()) {
        $('status').textContent = 'Parsing the template...';
        await post('parseTemplate');
    }
    await show();
}

// Shows what the session holds: name, thumbnail, permission and the report.
async function show() {
    $('status').textContent = '';
    var loaded = await (await fetch('viewTemplate')).json();
    $('name').textContent = loaded ? 'Template: ' + loaded.name : 'No template yet.';
    var thumb = await fetch('thumbnail/template', {redirect: 'manual'});
    $('thumbnail').style.display = thumb.ok ? '' : 'none';
    if (thumb.ok) {
        $('thumbnail').src = 'data:image/png;base64,' + await thumb.text();
    }
    var p = await (await fetch('permission')).json();
    $('permission').textContent = loaded
        ? 'Permission to extract and annotate: ' + p.permission + '; licence: ' + p.license
        : '';
    $('report').innerHTML = await (await post('viewTemplate')).text();
}

$('sample').onclick = async function () {
    await post('loadQuickStartSample');
    await parse();
};

$('upload').onsubmit = async function (e) {
    e.preventDefault();
    $('status').textContent = 'Uploading...';
    await post('loadTemplate', new FormData($('upload')));
    await parse();
};

show();
</script>
</body>
</html>
