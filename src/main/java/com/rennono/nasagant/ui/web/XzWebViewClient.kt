/*
 * Adjusts how an Android WebView loads and runs pages. It answers one fixed URL with a bundled
 * HEIC-conversion script. It stops main-frame navigations to non-web schemes and shows a toast
 * instead. It also injects a series of JavaScript patches when a page starts and when it finishes
 * loading. Each injected script first checks and sets its own window flag, so sending it again to
 * the same document does nothing; this is why the HEIC patch can be sent at both stages. The HEIC
 * patch adds a script tag that requests the fixed URL served by shouldInterceptRequest.
 */
package com.rennono.nasagant.ui.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * onLoaded is optional and runs twice per load, once at page start and once at page finish. tvKeys
 * controls only the arrow-key focus patch and the requestFocus call before it.
 * pendingInjectJs is Compose state that this class both reads and clears. A script stored
 * there therefore runs once, after the next page finish, and then disappears.
 */
class XzWebViewClient(
    private val onLoaded: ((WebView) -> Unit)?,
    private val tvKeys: Boolean,
    private val pendingInjectJs: MutableState<String?>,
) : WebViewClient() {

    // heic2any.local 是页面补丁的虚拟域 → 改读内置 heic2any（不要求联网/代理）
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // The comparison is an exact string match, so any query string, fragment or http variant
        // misses it. Those requests go to the default handling below. Only the exact URL built by
        // the patch's loadLib function takes this branch.
        if (request.url.toString() == "https://heic2any.local/heic2any.js") {
            // If the asset cannot be opened, the exception is swallowed and the request falls
            // through to the default handling below. The made-up host then fails to load, which
            // fires the script tag's onerror. That rejects the loader promise, and convert's catch
            // puts the original HEIC URL back on the image.
            try {
                // The response is served from the app's assets, so the library loads with no
                // network access. It is typed as JavaScript in UTF-8 so the script tag can run it.
                return WebResourceResponse("application/javascript", "utf-8", view.context.assets.open("heic2any.min.js"))
            } catch (_: Exception) {}
        }
        // All other requests get the default handling and load normally.
        return super.shouldInterceptRequest(view, request)
    }

    // 拦网页自己发起的第三方协议跳转（唤起其他 APP）。
    // 只管主框架导航，资源加载（图片/脚本）不动；常规 http/https、blob、data 等协议照常放行。
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only top-level navigations are checked; returning false lets the WebView load the URL
        // itself. Iframes and subresources are never blocked here.
        if (!request.isForMainFrame) return false
        // A URL with no scheme is allowed through unchanged.
        val scheme = request.url.scheme?.lowercase() ?: return false
        // The scheme is lowercased first, so "HTTPS" matches the allow list. Every scheme not in
        // the list is blocked, including intent:, mailto: and tel:, since the list has no
        // exceptions.
        return when (scheme) {
            "http", "https", "blob", "data", "file", "about", "content", "javascript" -> false
            else -> {
                // The toast is the only sign of the block; nothing is logged and the page is not
                // told.
                Toast.makeText(view.context, "已拦截网页唤起APP的跳转", Toast.LENGTH_SHORT).show()
                // Returning true cancels the navigation, and the current page stays as it is.
                true // 消费掉，不再交还系统
            }
        }
    }

    /**
     * The HEIC patch saves the original src property descriptor and replaces the setter on
     * HTMLImageElement.prototype. A URL ending in .heic or .heif, optionally followed by ? or #,
     * goes to convert, unless it starts with data: or blob:. __heicBusy holds the URL an image is
     * converting: that URL again is dropped, and a newer src makes the older result be dropped.
     * The object URL is revoked once the image has loaded. If the fetched blob is already
     * JPEG, PNG, GIF, WebP or BMP, it is used as is. Otherwise heic2any converts it to JPEG at
     * quality 0.9, and the first item is taken if it returns an array.
     */
    override fun onPageStarted(view: WebView, startedUrl: String, favicon: Bitmap?) {
        // 尽早装配「HEIC 预览替代渲染」补丁（本地 heic2any 转 JPEG）。
        // - 懒装配：只在某图 src 被设为 .heic/.heif 时才加载 heic2any。
        // - 先放占位图，后台 fetch+转码再回填；失败回退原地址。
        // - 只拦截 .src 赋值。
        view.evaluateJavascript("""
(function(){
  if (window.__heicPreviewPatch) return; window.__heicPreviewPatch = 1;
  var LP = null;
  function loadLib(){ if(!LP){ LP = new Promise(function(res, rej){
    var s = document.createElement('script'); s.src = 'https://heic2any.local/heic2any.js';
    s.onload = function(){ res(); }; s.onerror = function(){ rej(new Error('lib')); };
    (document.head || document.documentElement).appendChild(s); }); } return LP; }
  function isHeic(u){ return typeof u === 'string' && /\.(heic|heif)([?#]|$)/i.test(u) && u.indexOf('data:') !== 0 && u.indexOf('blob:') !== 0; }
  var d = Object.getOwnPropertyDescriptor(HTMLImageElement.prototype, 'src');
  if (!d || !d.set || !d.get) return;
  var PH = 'data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==';
  function convert(img, url){
    if (img.__heicBusy === url) return; img.__heicBusy = url;
    d.set.call(img, PH);
    loadLib().then(function(){ return fetch(url).then(function(r){
      if (!r.ok) throw new Error('http'); return r.blob(); }); })
    .then(function(b){ if (/^image\/(jpeg|png|gif|webp|bmp)/i.test(b.type)) return b;
      return window.heic2any({ blob: b, toType: 'image/jpeg', quality: 0.9 }); })
    .then(function(out){ if (img.__heicBusy !== url) return; var o = Array.isArray(out) ? out[0] : out; img.__heicBusy = 0;
      var u = URL.createObjectURL(o); img.addEventListener('load', function(){ URL.revokeObjectURL(u); }, { once: true });
      d.set.call(img, u); })
    .catch(function(){ if (img.__heicBusy !== url) return; img.__heicBusy = 0; d.set.call(img, url); });
  }
  Object.defineProperty(HTMLImageElement.prototype, 'src', {
    get: function(){ return d.get.call(this); },
    set: function(v){ if (isHeic(v)) { convert(this, v); return; } this.__heicBusy = 0; d.set.call(this, v); },
    configurable: true, enumerable: d.enumerable });
})();
""", null)
        // This runs right after the patch is sent, before the page finishes. Callers get this
        // early call and a later one from onPageFinished.
        onLoaded?.invoke(view)
    }

    /**
     * The patches are sent in a fixed order. injectNativeVpH comes before the vh patch because
     * applyVhFix reads window.__wkNativeVpH on its first run and prefers it over innerHeight. For
     * example, with a value of 800, 50vh becomes 400px inside the #__vhfix style element; the dvh,
     * svh and lvh forms are matched by the same regex. The vh, inset and preview-size patches
     * re-apply later on style or size changes, using a 200 ms debounce or a 500 ms interval. The
     * caller's pending script and onLoaded are sent last, after every patch.
     */
    override fun onPageFinished(view: WebView, finishedUrl: String) {
        // 电视：每次加载完成重装方向键补丁（幂等）。
        // 方向键在网页内把焦点移到该方向上最近的可聚焦元素。
        if (tvKeys) {
            // 先把键盘焦点拉回 WebView，方向键才进得去。
            view.requestFocus()
            // The keydown listener runs in the capture phase, so it sees arrow keys before the
            // page's own handlers. The starting point is the centre of the focused element, or the
            // top centre of the viewport if no listed element has focus. A candidate must lie
            // strictly in the arrow's direction. Its score is the distance along that direction
            // plus twice the sideways distance. Example: from (100,100) with ArrowRight, (300,100)
            // scores 200 and (150,180) scores 50+160=210, so the first wins. If no candidate is
            // found, the default action is not prevented.
            view.evaluateJavascript("""
(function(){
  if (window.__tvNavPatch) return; window.__tvNavPatch = 1;
  function focusables(){
    return Array.prototype.slice.call(
      document.querySelectorAll('a[href],button,input,select,textarea,[tabindex],[onclick]')
    ).filter(function(el){
      var r = el.getBoundingClientRect();
      var s = window.getComputedStyle(el);
      return r.width > 0 && r.height > 0 && s.visibility !== 'hidden' && s.display !== 'none';
    });
  }
  document.addEventListener('keydown', function(e){
    var k = e.key;
    if (k !== 'ArrowUp' && k !== 'ArrowDown' && k !== 'ArrowLeft' && k !== 'ArrowRight') return;
    var els = focusables();
    if (!els.length) return;
    var ae = document.activeElement;
    var ai = els.indexOf(ae);
    var cx = 0, cy = 0;
    if (ai >= 0) {
      var r0 = ae.getBoundingClientRect();
      cx = r0.left + r0.width / 2; cy = r0.top + r0.height / 2;
    } else {
      cx = window.innerWidth / 2; cy = 0;
    }
    var dx = k === 'ArrowRight' ? 1 : (k === 'ArrowLeft' ? -1 : 0);
    var dy = k === 'ArrowDown' ? 1 : (k === 'ArrowUp' ? -1 : 0);
    var best = -1, bestScore = Infinity;
    for (var i = 0; i < els.length; i++) {
      if (i === ai) continue;
      var r = els[i].getBoundingClientRect();
      var ex = r.left + r.width / 2, ey = r.top + r.height / 2;
      var ddx = ex - cx, ddy = ey - cy;
      var score;
      if (dx !== 0) {
        if (ddx * dx <= 0) continue;
        score = Math.abs(ddx) + Math.abs(ddy) * 2;
      } else {
        if (ddy * dy <= 0) continue;
        score = Math.abs(ddy) + Math.abs(ddx) * 2;
      }
      if (score < bestScore) { bestScore = score; best = i; }
    }
    if (best >= 0) { e.preventDefault(); els[best].focus(); }
  }, true);
})();
""", null)
        }
        // HEIC 预览替代渲染补丁（见 onPageStarted 的说明）再注入一次；幂等，已装配则跳过。
        view.evaluateJavascript("""
(function(){
  if (window.__heicPreviewPatch) return; window.__heicPreviewPatch = 1;
  var LP = null;
  function loadLib(){ if(!LP){ LP = new Promise(function(res, rej){
    var s = document.createElement('script'); s.src = 'https://heic2any.local/heic2any.js';
    s.onload = function(){ res(); }; s.onerror = function(){ rej(new Error('lib')); };
    (document.head || document.documentElement).appendChild(s); }); } return LP; }
  function isHeic(u){ return typeof u === 'string' && /\.(heic|heif)([?#]|$)/i.test(u) && u.indexOf('data:') !== 0 && u.indexOf('blob:') !== 0; }
  var d = Object.getOwnPropertyDescriptor(HTMLImageElement.prototype, 'src');
  if (!d || !d.set || !d.get) return;
  var PH = 'data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==';
  function convert(img, url){
    if (img.__heicBusy === url) return; img.__heicBusy = url;
    d.set.call(img, PH);
    loadLib().then(function(){ return fetch(url).then(function(r){
      if (!r.ok) throw new Error('http'); return r.blob(); }); })
    .then(function(b){ if (/^image\/(jpeg|png|gif|webp|bmp)/i.test(b.type)) return b;
      return window.heic2any({ blob: b, toType: 'image/jpeg', quality: 0.9 }); })
    .then(function(out){ if (img.__heicBusy !== url) return; var o = Array.isArray(out) ? out[0] : out; img.__heicBusy = 0;
      var u = URL.createObjectURL(o); img.addEventListener('load', function(){ URL.revokeObjectURL(u); }, { once: true });
      d.set.call(img, u); })
    .catch(function(){ if (img.__heicBusy !== url) return; img.__heicBusy = 0; d.set.call(img, url); });
  }
  Object.defineProperty(HTMLImageElement.prototype, 'src', {
    get: function(){ return d.get.call(this); },
    set: function(v){ if (isHeic(v)) { convert(this, v); return; } this.__heicBusy = 0; d.set.call(this, v); },
    configurable: true, enumerable: d.enumerable });
})();
""", null)
        // 注入原生视口高度（下面的补丁读取 window.__wkNativeVpH）。
        view.injectNativeVpH()
        // vh 兜底：检测 vh 是否可用，不可用时停用横屏媒体规则；
        // 之后把样式规则里的 vh 按视口高度改写成 px。幂等。
        view.evaluateJavascript("""
(function(){
  if (window.__novhPatched) return; window.__novhPatched = 1;
  var p = document.createElement('div');
  p.style.cssText = 'position:fixed;top:-9999px;height:10vh';
  document.documentElement.appendChild(p);
  var ok = p.getBoundingClientRect().height > 1;
  p.remove();
  var isEee = location.host.indexOf('site.example') >= 0;
  if (!ok) {
    for (var i = 0; i < document.styleSheets.length; i++) {
      var rules; try { rules = document.styleSheets[i].cssRules; } catch (e) { continue; }
      if (!rules) continue;
      for (var j = 0; j < rules.length; j++) {
        var r = rules[j];
        if (r.media && r.conditionText && r.conditionText.indexOf('orientation: landscape') >= 0) {
          try { r.media.mediaText = 'not all'; } catch (e) {}
        }
      }
    }
  }
  if (isEee) {
    if (!ok) {
      document.documentElement.classList.add('no-vh');
      var h = window.innerHeight;
      if (h > 0 && document.body) {
        document.documentElement.style.height = h + 'px';
        document.body.style.height = '100%';
      }
      var s = document.createElement('style');
      s.textContent = '.no-vh .panel{max-height:60%}.no-vh .orb{width:min(58vw,340px);height:min(58vw,340px)}';
      document.head.appendChild(s);
    }
    return;
  }
  function applyVhFix() {
    var vp = window.innerHeight;
    var nv = window.__wkNativeVpH;
    if (nv > 0) vp = nv;
    var vhpx = vp / 100;
    if (!(vhpx > 0)) return;
    var re = /([0-9]+(?:\.[0-9]+)?)(d|s|l)?vh/g;
    var out = [];
    function collect(group, wrap) {
      var rules; try { rules = group.cssRules; } catch (e) { return; }
      if (!rules) return;
      for (var i = 0; i < rules.length; i++) {
        var r = rules[i];
        if (r.cssRules) {
          if (r.media) collect(r, wrap + '@media ' + r.conditionText + ' { ');
          else if (r.conditionText) collect(r, wrap + '@supports ' + r.conditionText + ' { ');
          continue;
        }
        var text = r.cssText || '';
        if (!/[0-9](\.[0-9]+)?(d|s|l)?vh/.test(text)) continue;
        var fixed = text.replace(re, function(m, n) { return (parseFloat(n) * vhpx) + 'px'; });
        if (fixed !== text) out.push(wrap ? wrap + fixed + ' }' : fixed);
      }
    }
    for (var s = 0; s < document.styleSheets.length; s++) {
      var sheet = document.styleSheets[s];
      if (sheet.ownerNode && sheet.ownerNode.id === '__vhfix') continue;
      collect(sheet, '');
    }
    var st = document.getElementById('__vhfix');
    if (!st) {
      st = document.createElement('style');
      st.id = '__vhfix';
      (document.head || document.documentElement).appendChild(st);
    }
    st.textContent = out.join('\n');
  }
  applyVhFix();
  var tmr = null;
  function schedFix() { if (tmr) return; tmr = setTimeout(function() { tmr = null; applyVhFix(); }, 200); }
  new MutationObserver(function(muts) {
    for (var i = 0; i < muts.length; i++) {
      var add = muts[i].addedNodes;
      for (var j = 0; j < add.length; j++) {
        if (add[j].tagName === 'STYLE' || add[j].tagName === 'LINK') { schedFix(); return; }
      }
    }
  }).observe(document.documentElement, { childList: true, subtree: true });
  window.addEventListener('resize', schedFix);
  window.addEventListener('orientationchange', schedFix);
})();
""", null)
        // inset 兜底：内核不支持 inset 时，把样式规则和内联样式里的 inset
        // 展开成等价的 top/right/bottom/left。幂等；支持 inset 则什么都不做。
        view.evaluateJavascript("""
(function(){
  if (window.__insetPatched) return; window.__insetPatched = 1;
  try {
    if (window.CSS && CSS.supports && CSS.supports('inset', '0')) return;
  } catch (e) { return; }
  var re = /(^|[^-\w])inset\s*:\s*([^;{}]+)/g;
  // 按括号深度切分简写值（calc内空格不切），1-4值按margin规则映射四边
  function expand(val) {
    var parts = [];
    var depth = 0, cur = '';
    for (var i = 0; i < val.length; i++) {
      var ch = val.charAt(i);
      if (ch === '(') depth++;
      if (ch === ')') depth--;
      if (depth === 0 && (ch === ' ' || ch === '\t')) {
        if (cur) { parts.push(cur); cur = ''; }
        continue;
      }
      cur += ch;
    }
    if (cur) parts.push(cur);
    if (parts.length === 0) return null;
    var t, r, b, l;
    if (parts.length === 1) { t = r = b = l = parts[0]; }
    else if (parts.length === 2) { t = b = parts[0]; r = l = parts[1]; }
    else if (parts.length === 3) { t = parts[0]; r = l = parts[1]; b = parts[2]; }
    else { t = parts[0]; r = parts[1]; b = parts[2]; l = parts[3]; }
    return 'top:' + t + ';right:' + r + ';bottom:' + b + ';left:' + l + ';';
  }
  function applyInsetFix() {
    var out = [];
    function collect(group, wrap) {
      var rules; try { rules = group.cssRules; } catch (e) { return; }
      if (!rules) return;
      for (var i = 0; i < rules.length; i++) {
        var r = rules[i];
        if (r.cssRules) {
          if (r.media) collect(r, wrap + '@media ' + r.conditionText + ' { ');
          else if (r.conditionText) collect(r, wrap + '@supports ' + r.conditionText + ' { ');
          continue;
        }
        var text = r.cssText || '';
        if (text.indexOf('inset') < 0) continue;
        re.lastIndex = 0;
        var m, buf = '';
        while ((m = re.exec(text)) !== null) {
          var ex = expand(m[2].trim());
          if (ex) buf += ex;
        }
        if (buf) {
          var sel = text.split('{')[0].trim();
          if (sel) out.push(wrap ? wrap + sel + ' { ' + buf + ' }' : sel + ' { ' + buf + ' }');
        }
      }
    }
    for (var s = 0; s < document.styleSheets.length; s++) {
      var sheet = document.styleSheets[s];
      if (sheet.ownerNode && sheet.ownerNode.id === '__insetfix') continue;
      collect(sheet, '');
    }
    var st = document.getElementById('__insetfix');
    if (!st) {
      st = document.createElement('style');
      st.id = '__insetfix';
      (document.head || document.documentElement).appendChild(st);
    }
    st.textContent = out.join('\n');
  }
  // 内联样式里的 inset 同样展开（ctxmenu等JS定位元素）
  function fixInline() {
    var all = document.querySelectorAll('[style]');
    for (var i = 0; i < all.length; i++) {
      var el = all[i];
      var s = el.getAttribute('style') || '';
      if (s.indexOf('inset') < 0) continue;
      re.lastIndex = 0;
      var m;
      while ((m = re.exec(s)) !== null) {
        var ex = expand(m[2].trim());
        if (!ex) continue;
        var props = ex.split(';');
        for (var k = 0; k < props.length; k++) {
          var idx = props[k].indexOf(':');
          if (idx > 0) {
            try { el.style.setProperty(props[k].substring(0, idx), props[k].substring(idx + 1).trim()); } catch (e) {}
          }
        }
      }
    }
  }
  applyInsetFix();
  fixInline();
  var tmr = null;
  function schedFix() { if (tmr) return; tmr = setTimeout(function() { tmr = null; applyInsetFix(); fixInline(); }, 200); }
  new MutationObserver(function(muts) {
    for (var i = 0; i < muts.length; i++) {
      var add = muts[i].addedNodes;
      for (var j = 0; j < add.length; j++) {
        var n = add[j];
        if (n.tagName === 'STYLE' || n.tagName === 'LINK') { schedFix(); return; }
        if (n.nodeType === 1 && n.getAttribute && (n.getAttribute('style') || '').indexOf('inset') >= 0) { schedFix(); return; }
      }
    }
  }).observe(document.documentElement, { childList: true, subtree: true });
})();
""", null)
        // 去掉 navigator.userAgent 里安卓 WebView 专属的 "wv" 标记。
        view.evaluateJavascript("""
(function(){
  if (window.__dlPatch) return; window.__dlPatch = 1;
  try {
    var ua = navigator.userAgent || '';
    if (!/\bwv\b/.test(ua)) return;
    var fixed = ua.replace(/;\s*wv\b/g, '').replace(/\bwv\b/g, '').replace(/\s{2,}/g, ' ').trim();
    Object.defineProperty(navigator, 'userAgent', { get: function () { return fixed; }, configurable: true });
  } catch (e) {}
})();
""", null)
        // document.execCommand('copy') 成功后在页面上显示一条「已复制」提示。
        view.evaluateJavascript("""
(function(){
  if (window.__copyToastPatch) return; window.__copyToastPatch = 1;
  try {
    var orig = document.execCommand ? document.execCommand.bind(document) : null;
    if (!orig) return;
    document.execCommand = function (cmd, ui, val) {
      var ok = false;
      try { ok = orig(cmd, ui, val); } catch (e) { throw e; }
      if (ok && String(cmd).toLowerCase() === 'copy') {
        try {
          var t = document.createElement('div');
          t.textContent = '已复制';
          t.style.cssText = 'position:fixed;left:50%;bottom:18%;transform:translateX(-50%);background:rgba(20,40,70,.88);color:#fff;padding:8px 18px;border-radius:20px;font-size:14px;z-index:2147483647;pointer-events:none;transition:opacity .3s;';
          (document.body || document.documentElement).appendChild(t);
          setTimeout(function () { t.style.opacity = '0'; }, 1500);
          setTimeout(function () { if (t.parentNode) t.parentNode.removeChild(t); }, 2000);
        } catch (e) {}
      }
      return ok;
    };
  } catch (e) {}
})();
""", null)
        // 预览层尺寸补丁：每 500ms 及 resize 后，按视口高度重设
        // .pvwrap/.pvcard/.pvbody 媒体/.crumbmenu 的内联尺寸。
        // vp：先用 __wkNativeVpH，没有再退 innerHeight；都没有就不设尺寸。
        view.evaluateJavascript("""
(function(){
  if (window.__wkpvfix) return; window.__wkpvfix = 1;
  function natVp() {
    var nv = window.__wkNativeVpH;
    if (nv > 0) return nv;
    var ih = window.innerHeight;
    return ih > 0 ? ih : 0;
  }
  function apply() {
    var v = natVp();
    var mobile = window.innerWidth <= 560;
    var wraps = document.querySelectorAll('.pvwrap');
    for (var i = 0; i < wraps.length; i++) {
      wraps[i].style.top = '0px';
      wraps[i].style.left = '0px';
      wraps[i].style.right = '0px';
      wraps[i].style.bottom = '0px';
    }
    if (!v) return;
    var cards = document.querySelectorAll('.pvcard');
    for (var c = 0; c < cards.length; c++) {
      var mh = mobile ? (v - 20) : Math.min(Math.round(v * 0.86), 820);
      if (mh > 0) cards[c].style.maxHeight = mh + 'px';
    }
    var f = mobile ? 0.56 : 0.62;
    var medias = document.querySelectorAll('.pvbody img, .pvbody video');
    for (var a = 0; a < medias.length; a++) {
      var mmh = Math.round(v * f);
      if (mmh > 0) medias[a].style.maxHeight = mmh + 'px';
    }
    var frames = document.querySelectorAll('.pvbody iframe');
    for (var b = 0; b < frames.length; b++) {
      var fh = Math.round(v * f);
      if (fh > 0) frames[b].style.height = fh + 'px';
    }
    var menus = document.querySelectorAll('.crumbmenu');
    for (var d = 0; d < menus.length; d++) {
      var chh = Math.round(v * 0.52);
      if (chh > 0) menus[d].style.maxHeight = chh + 'px';
      var cw = Math.min(320, Math.round(window.innerWidth * 0.82));
      if (cw > 0) menus[d].style.maxWidth = cw + 'px';
    }
  }
  setInterval(apply, 500);
  window.addEventListener('resize', function () { setTimeout(apply, 60); }, false);
})();
""", null)
        // 内置服务器的公开根地址脚本：有则注入。
        demoPublicBaseScript(view.context)?.let { view.evaluateJavascript(it, null) }
        // 待注入的 JS：取出后清空，再执行一次。
        pendingInjectJs.value?.let { js ->
            pendingInjectJs.value = null
            // The state is cleared before the script is evaluated. So the script runs at most
            // once, even if it starts another load whose onPageFinished reads the same state. When
            // the value is null, nothing is injected.
            view.evaluateJavascript(js, null)
        }
        // 通知调用方页面已加载完成。
        onLoaded?.invoke(view)
    }

}
