/*
 * Routes WebView navigation, HTTP error, page-finished and renderer-crash events to one of two
 * owners, chosen by classId: 0 casts owner to YtView and any other value casts it to
 * TrailerOverlay, so owner must match classId or the cast throws. For the YtView owner, finished
 * page loads get a JavaScript driver injected: one for local mode that steers the site to a
 * station and pins its largest video full screen, and one for embedded players that keeps playback
 * moving and ends a segment on a timer. Both scripts report back through a Bk bridge object and
 * expose window.bk* playback and volume functions. Reloads and teardown are posted to the owner's
 * handler h instead of running inside the callback.
 */
package com.renlator.player

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

// WebViewClient shared by YtView (classId 0) and TrailerOverlay (any other classId)
internal class YtViewLoadPageClient(private val classId: Int, private val owner: Any?) : WebViewClient() {

        /**
         * Older string-only overload; returning true cancels the navigation. YtView in local mode
         * lets every URL load, while YtView otherwise and the overlay block all URL navigations.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            when (classId) {
                0 -> return !(owner as YtView).localMode
                else -> return true
            }
        }

        /**
         * Request-based overload: outside local mode only main-frame navigations are cancelled, so
         * iframes still load. A null request compares false, so its load goes ahead.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            when (classId) {
                0 -> {
                    if ((owner as YtView).localMode) return false
                    return request?.isForMainFrame == true
                }
                else -> return request?.isForMainFrame == true
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, error: WebResourceResponse?) {
            // Only the YtView owner reacts; the overlay keeps the default handling.
            if (classId != 0) { super.onReceivedHttpError(view, request, error); return }
            val v = owner as YtView
            if (!v.localMode || request?.isForMainFrame != true) return
            val code = error?.statusCode ?: 0
            // A missing response yields 0 and 5xx codes fall outside 400..499, so neither triggers
            // a fallback. Example: a first 404 passes and sets lnFallbackTried; a 404 from the
            // fallback page then returns here, which prevents a reload loop.
            if (code !in 400..499 || v.lnFallbackTried) return
            // No Local Now page for this area: fall back to pittsburgh, only once.
            v.lnFallbackTried = true
            android.util.Log.w("BooKooYT", "Local Now has no page for '${v.lnSlug}' (HTTP ${error?.statusCode}); using pittsburgh")
            // Posted so the reload runs after this callback returns, using the URL from
            // LocalNews.liveUrl.
            v.h.post { view?.loadUrl(LocalNews.liveUrl(v.activity)) }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            if (classId != 0) { super.onPageFinished(view, url); return }
            val v = owner as YtView
            // The http prefix covers both http and https and skips non-web pages. Because the
            // script sets window.__bkLN, a repeat injection into the same document only reapplies
            // the volume.
            if (v.localMode && url != null && url.startsWith("http") && view != null) {
                // Inject the Local Now driver: navigate to the channel guide, pick the station,
                // pin the largest video full screen and apply the saved volume.
                v.lnLive = true
                val zip = LocalNews.PGH_ZIP3
                // The volume is baked into the script as a literal. bkVol divides by 100, clamps
                // to 0..1 and mutes at 0 or below, so 40 gives 0.4 and 150 gives 1.
                val vol = if (v.muted) 0 else v.volume
                val wantPath = if (LocalNews.isPittsburgh(v.activity))
                    android.net.Uri.parse(LocalNews.station(v.activity).url).path ?: ""
                else ""
                // quote wraps the match text in double quotes and escapes it, so the script gets a
                // valid string literal whatever the text contains.
                val matchJson = org.json.JSONObject.quote(LocalNews.station(v.activity).match)
                // Every 500 ms the script runs drive and then tracks the video. drive runs on each
                // tick until a video exists and for the first 15 ticks, then only every 5th tick.
                // It dismisses consent prompts and accepts them only after tick 10, routes to
                // /channels at most every 7 ticks, and clicks the guide row containing MATCH. Off
                // WANT, all videos stay muted and paused. The largest video is then pinned:
                // ancestors lose transforms that would re-anchor position:fixed, siblings along
                // the path are hidden, and the black cover is removed. A rejected play() falls
                // back to muted play, and bkGo resets this state to switch stations without a
                // reload.
                view.evaluateJavascript("""
(function(){
 if(window.__bkLN){try{window.bkVol($vol);}catch(e){} return;} window.__bkLN=1;
 var WANT='$wantPath',MATCH=$matchJson,navT=0,clickT=0,ticks=0;
 var fixedFor=null,vid=null,hooked=false,tries=0,sent=false;
 function pick(){var vs=document.querySelectorAll('video'),best=null,ba=-1;
  for(var i=0;i<vs.length;i++){var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>ba){ba=a;best=vs[i];}}return best;}
 var st=document.createElement('style');
 st.textContent='html,body{overflow:hidden!important;background:#000!important}.__bka{transform:none!important;filter:none!important;perspective:none!important;contain:none!important;will-change:auto!important;overflow:visible!important;clip-path:none!important;backdrop-filter:none!important}.__bkc{position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;z-index:2147483646!important;background:#000!important;margin:0!important;padding:0!important;transform:none!important}.__bkh{display:none!important}html.__bkw::after{content:"";position:fixed;left:0;top:0;right:0;bottom:0;background:#000;z-index:2147483647}.__bkc video{width:100%!important;height:100%!important;object-fit:contain!important}';
 document.head.appendChild(st);document.documentElement.classList.add('__bkw');
 function clickConsent(){ if(tries++>12)return;
  var bs=document.querySelectorAll('button,[role=button],a');
  for(var i=0;i<bs.length;i++){var t=(bs[i].innerText||'').trim();
   if(/^(accept all|accept|i agree|agree|got it|allow|continue|ok|close)$/i.test(t)&&bs[i].offsetParent!==null){try{bs[i].click();}catch(e){}}}}
 window.bkGo=function(p,m){WANT=p;MATCH=m;ticks=0;navT=-10;clickT=-10;vid=null;fixedFor=null;sent=false;hooked=false;document.documentElement.classList.add('__bkw');};
 window.bkVol=function(x){try{var v=vid||pick();if(v){v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}}catch(e){}};
 window.bkPause=function(){try{var v=vid||pick();if(v)v.pause();}catch(e){}};
 window.bkPlay=function(){try{var v=vid||pick();if(v)v.play();}catch(e){}};
 window.bkToggle=function(){try{var v=vid||pick();if(v){if(v.paused)v.play();else v.pause();}}catch(e){}};
 window.bkMutedPlay=function(){try{var v=vid||pick();if(v){v.muted=true;v.play();setTimeout(function(){window.bkVol($vol);},1500);}}catch(e){}};
 function drive(){ ticks++;
  var heavy=!vid||ticks<15; if(!heavy&&ticks%5!==0) return;
  if(heavy){
  var cb=document.querySelectorAll('button,[role=button],a,span,div');
  for(var k=0;k<cb.length;k++){var ce=cb[k];if(ce.children.length>2||ce.offsetParent===null)continue;var ct=(ce.innerText||'').trim();
   if(/^(reject all|decline all|confirm my choices)$/i.test(ct)||(ticks>10&&/^(allow all|accept all)$/i.test(ct))){try{ce.click();}catch(x){}}}
  var bs=document.querySelectorAll('button,[role=button],a,div');
  for(var i=0;i<bs.length;i++){var e=bs[i]; if(e.children.length<3&&/^yes,? make this my city/i.test((e.innerText||'').trim())){try{e.click();}catch(x){} return;}}
  }
  var p=location.pathname;
  if(p.indexOf('/channels')!==0){ if(ticks-navT>6){navT=ticks;try{window.next.router.push('/channels');}catch(e){location.href='/channels';}} return;}
  if(WANT&&p!==WANT&&MATCH){ var rows=document.querySelectorAll('.epgRow-channel');
   if(rows.length&&ticks-clickT>4){clickT=ticks;for(var j=0;j<rows.length;j++){if((rows[j].innerText||rows[j].textContent||'').indexOf(MATCH)>=0||(rows[j].innerHTML||'').indexOf(MATCH)>=0){try{rows[j].click();}catch(e){}break;}}}}
 }
 setInterval(function(){
  if(!st.isConnected){try{(document.head||document.documentElement).appendChild(st);}catch(e){}}
  drive();
  if(WANT&&location.pathname!==WANT){var ov=document.querySelectorAll('video');for(var z=0;z<ov.length;z++){try{ov[z].muted=true;ov[z].pause();}catch(e){}}vid=null;return;}
  var v=pick(); if(!v){clickConsent();return;}
  if(v!==vid){vid=v;hooked=false;sent=false;}
  var bc=(v.closest&&v.closest('.video-js'))||v;
  if(bc!==fixedFor||!bc.classList.contains('__bkc')){fixedFor=bc;bc.classList.add('__bkc');
   try{var hn=bc;while(hn&&hn!==document.body){var sb=hn.parentElement?hn.parentElement.children:[];for(var q=0;q<sb.length;q++){var se=sb[q];if(se!==hn&&se.tagName!=='SCRIPT'&&se.tagName!=='STYLE'&&se.tagName!=='LINK')se.classList.add('__bkh');}hn=hn.parentElement;}}catch(e){}
   document.documentElement.classList.remove('__bkw');
   try{var an=bc.parentElement;while(an&&an!==document.documentElement){an.classList.add('__bka');an=an.parentElement;}}catch(e){}}
  if(!hooked){hooked=true;
   v.addEventListener('playing',function(){sent=true;Bk.state(1);});
   try{Bk.ready(0);}catch(e){}
   window.bkVol($vol);}
  if(v.paused&&!v.ended){try{var p=v.play();if(p&&p.catch)p.catch(function(){window.bkMutedPlay();});}catch(e){}}
  if(!sent&&!v.paused&&v.readyState>2){sent=true;Bk.state(1);}
 },500);
})();""", null)
            }
            // Runs independently of local mode, so both scripts can be injected into one page.
            // kick runs each second and stops after 61 calls. Playback counts as moving only while
            // currentTime changes between calls. While stalled, kick calls play(), retrying muted
            // if play() is rejected, and on tries 2, 5, 8 and so on it clicks a play button or
            // sends pointer and mouse events to the screen centre. Bk.ready is forced after 9 s,
            // and Bk.endSeg(G) fires once after E seconds.
            if (v.embedNow && url != null && url.startsWith("http") && view != null) {
                // Embedded player: nudge playback, report its state to the bridge and end
                // segment G after E seconds.
                view.evaluateJavascript("""
(function(){ if(window.__bk)return; window.__bk=1; var G=${v.embedG},E=${v.embedE},done=false,rdy=false;
 function V(){return document.querySelector('video');}
 window.bkVol=function(x){try{var v=V();if(v){v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}}catch(e){}};
 window.bkPause=function(){try{V().pause()}catch(e){}}; window.bkPlay=function(){try{V().play()}catch(e){}};
 window.bkToggle=function(){try{var v=V();if(v.paused)v.play();else v.pause();}catch(e){}}; window.bkMutedPlay=function(){try{var v=V();v.muted=true;v.play();}catch(e){}};
 var last=-1,tries=0;
 function press(){try{var b=document.querySelector('.bigPlayUI,[class*="bigPlay"],[class*="BigPlay"],.vjs-big-play-button,[class*="play-button"],[class*="playButton"],[aria-label="Play"],[title="Play"],[data-a-target="player-play-pause-button"]');
   if(b){b.click();return 'button';}
   var el=document.elementFromPoint(window.innerWidth/2,window.innerHeight/2);
   if(el){['pointerdown','mousedown','pointerup','mouseup','click'].forEach(function(t){el.dispatchEvent(new MouseEvent(t,{bubbles:true,cancelable:true,view:window,clientX:window.innerWidth/2,clientY:window.innerHeight/2}));});return 'centre';}
   return 'nothing';}catch(e){return 'error';}}
 function kick(){try{var v=V(),moving=v&&!v.paused&&v.currentTime>0&&v.currentTime!==last;
   if(v)last=v.currentTime;
   if(moving){ if(!rdy){rdy=true;Bk.ready(0);} Bk.state(1); Bk.note(''); return; }
   tries++;
   var how='';
   if(v&&v.paused){var p=v.play(); if(p&&p.catch)p.catch(function(){try{v.muted=true;v.play();}catch(e){}}); how='play';}
   if(tries%3==2) how+=' '+press();
   Bk.note('embed: '+(v?('video '+(v.paused?'paused':'waiting')+' t='+Math.round(v.currentTime)+' src='+(v.currentSrc?'yes':'no')):'no video yet')+' '+how+' try '+tries);
 }catch(e){Bk.note('embed: '+e);}}
 var n=0,t=setInterval(function(){kick(); if(++n>60)clearInterval(t);},1000);
 setTimeout(function(){ if(!rdy){rdy=true;Bk.ready(0);} },9000);
 setTimeout(function(){ if(!done){done=true;Bk.endSeg(G);} },E*1000);
})();""", null)
            }
        }

        /**
         * Returning true tells Android the app handled the renderer crash, so the app process is
         * not killed. The dead WebView cannot be reused, so each branch posts its cleanup to its
         * owner's handler.
         */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            if (classId == 0) {
                val v = owner as YtView
                Log.w("BooKooYT", "WebView renderer gone")
                v.h.post { v.killWebViewForMemory() }
                return true
            }
            // Any classId other than 0 is treated as a TrailerOverlay.
            val overlay = owner as TrailerOverlay
            Log.w("BooKooTrailer", "renderer gone")
            overlay.h.post { overlay.onRendererGone() }
            return true
        }
    }
