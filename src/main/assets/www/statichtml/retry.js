// The error pages' retry: ?url= carries the page that failed, its "?" written as "#_#_#".
function retry() {
    var m = /[?&]url=([^&]*)/.exec(location.search);
    if (m) location.href = decodeURIComponent(m[1].replace(/\+/g, ' ')).replace('#_#_#', '?');
}
