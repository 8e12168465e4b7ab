// The web note editor's script. WEditorFragment injects it into its WebView after each page load
// and then calls mx_editor.init(). The fragment runs mx_editor.execCommand(command[, value]) for
// its tool bar and reads the page through window.HtmlEditor.saveHtml itself. The script reports to
// the fragment through the HtmlEditor bridge: showIME(true) when the page wants the keyboard, and
// updateButtonStatus(script, caretOffset) after each change of selection or content, where script
// is run back in the page by the fragment (it records the active commands in mx_editor.state).
// The fragment hands this file over as a javascript: URL: keep it free of percent and hash signs.
var mx_editor = {
    state: '',

    // commands whose state queryCommandState reports
    stateCommands: ['bold', 'italic', 'underline', 'strikeThrough', 'insertOrderedList',
                    'insertUnorderedList', 'justifyLeft', 'justifyCenter', 'justifyRight',
                    'justifyFull'],

    init: function () {
        var body = document.body;
        if (!body) {
            body = document.createElement('body');
            document.documentElement.appendChild(body);
        }
        body.contentEditable = 'true';
        body.style.minHeight = '100vh';
        body.style.margin = '0';
        body.style.padding = '8px';
        body.style.boxSizing = 'border-box';
        body.style.wordWrap = 'break-word';
        document.execCommand('styleWithCSS', false, true);
        if (!mx_editor.listening) {
            mx_editor.listening = true;
            document.addEventListener('selectionchange', mx_editor.reportState);
            body.addEventListener('input', mx_editor.reportState);
            body.addEventListener('keyup', mx_editor.reportState);
            body.addEventListener('touchend', mx_editor.onTouch);
            body.addEventListener('mouseup', mx_editor.onTouch);
        }
        body.focus();
        mx_editor.reportState();
    },

    onTouch: function () {
        if (window.HtmlEditor) {
            window.HtmlEditor.showIME(true);
        }
        mx_editor.reportState();
    },

    execCommand: function (command, value) {
        document.body.focus();
        if (command === 'h1' || command === 'h2') {
            // a second press on the same heading turns the block back into a paragraph
            var block = String(document.queryCommandValue('formatBlock') || '').toLowerCase();
            document.execCommand('formatBlock', false, block === command ? 'p' : command);
        } else if (value === undefined) {
            document.execCommand(command, false, null);
        } else {
            document.execCommand(command, false, value);
        }
        mx_editor.reportState();
    },

    activeCommands: function () {
        var active = [];
        var i;
        for (i = 0; i < mx_editor.stateCommands.length; i++) {
            try {
                if (document.queryCommandState(mx_editor.stateCommands[i])) {
                    active.push(mx_editor.stateCommands[i]);
                }
            } catch (e) {
                // a command the engine does not know is simply not active
            }
        }
        var block = String(document.queryCommandValue('formatBlock') || '').toLowerCase();
        if (block === 'h1' || block === 'h2') {
            active.push(block);
        }
        return active;
    },

    // characters of text before the caret, counted from the start of the document
    caretOffset: function () {
        var selection = window.getSelection();
        if (!selection || selection.rangeCount === 0) {
            return 0;
        }
        var range = selection.getRangeAt(0).cloneRange();
        range.setStart(document.body, 0);
        return range.toString().length;
    },

    reportState: function () {
        var active = mx_editor.activeCommands().join(',');
        if (window.HtmlEditor) {
            window.HtmlEditor.updateButtonStatus("mx_editor.state = '" + active + "';",
                                                 mx_editor.caretOffset());
        } else {
            mx_editor.state = active;
        }
    }
};
