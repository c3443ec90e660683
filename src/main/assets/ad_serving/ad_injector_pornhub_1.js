/* Injected by AdInjector on video pages as a javascript: URL: no line comments and no percent or hash signs,
   and the whole script evaluates to undefined so the page is kept. Adds one house ad banner on top. */
(function () {
    if (document.getElementById('pb_injected_ad')) { return; }
    var ad = document.createElement('a');
    ad.id = 'pb_injected_ad';
    ad.href = 'https://www.example.com/';
    ad.textContent = 'Advertisement';
    ad.style.cssText = 'display:block;padding:12px;background:navy;color:white;text-align:center;';
    document.body.insertBefore(ad, document.body.firstChild);
})();
