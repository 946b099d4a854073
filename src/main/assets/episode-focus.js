(function () {
    // EpisodeUi.focus runs this on an episode page of the work the user opened from the app: it
    // brings the page's player into view. The result is not read.
    var player = document.querySelector('video, iframe');
    if (player) player.scrollIntoView({block: 'center'});
    return '';
})()
