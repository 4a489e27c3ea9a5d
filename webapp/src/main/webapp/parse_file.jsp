<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>pdf2data: recognize a file</title>
</head>
<body>
<p><a href="loadTemplate">Template</a> | <b>Recognize a file</b> | <a href="help">Help</a> | <a href="privacyPolicy">Privacy policy</a></p>
<h1>2. Recognize a file</h1>
<p id="template"></p>
<form id="upload" method="post" action="loadFile" enctype="multipart/form-data">
    Your PDF: <input type="file" name="file" accept=".pdf,application/pdf" required>
    <button type="submit">Upload and recognize</button>
</form>
<p>Or take a test file of the quick-start sample:
<button type="button" onclick="sample(1)">Test file 1</button>
<button type="button" onclick="sample(2)">Test file 2</button></p>
<p id="status"></p>
<p><img id="thumbnail" alt="" style="border: 1px solid #999; display: none"></p>
<div id="answers"></div>
<script>
function $(id) { return document.getElementById(id); }

function post(url, body) {
    return fetch(url, {method: 'POST', body: body});
}

// Recognizes the file just loaded; a refused load leaves none, and the results then show why.
async function recognize() {
    var thumb = await fetch('thumbnail/recFile', {redirect: 'manual'});
    if (thumb.ok) {
        $('status').textContent = 'Recognizing...';
        await post('parseFile');
    }
    var answers = await (await post('viewAnswers')).text();
    $('answers').innerHTML = answers.trim() ? answers
        : thumb.ok ? '<p>No results: the template has not been parsed.</p>' : '<p>No file loaded.</p>';
    $('thumbnail').style.display = thumb.ok ? '' : 'none';
    if (thumb.ok) {
        $('thumbnail').src = 'data:image/png;base64,' + await thumb.text();
    }
    $('status').textContent = '';
}

async function sample(n) {
    await post('loadStartSampleTest', String(n));
    await recognize();
}

$('upload').onsubmit = async function (e) {
    e.preventDefault();
    $('status').textContent = 'Uploading...';
    await post('loadFile', new FormData($('upload')));
    await recognize();
};

// Called by the buttons of the results: prepare the file, then fetch it as an attachment.
async function download(url, body) {
    await post(url, body);
    location.href = url;
}

function downloadXML() {
    download('downloadRecXML', String($('coordinates').checked));
}

function downloadPDF() {
    download('downloadRecFile', '');
}

// Files are kept beside the template, so a template comes first.
(async function () {
    var loaded = await (await fetch('viewTemplate')).json();
    $('template').innerHTML = loaded
        ? 'Template: ' + String(loaded.name).replace(/</g, '&lt;')
        : 'No template yet: <a href="loadTemplate">make one first</a>.';
    var buttons = document.querySelectorAll('button');
    for (var i = 0; i < buttons.length; i++) {
        buttons[i].disabled = !loaded;
    }
})();
</script>
</body>
</html>
