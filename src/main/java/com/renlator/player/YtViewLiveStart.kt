/*
 * Handles the answer to a channel's live-video lookup. Stale answers are ignored, and a found
 * video is loaded directly. Otherwise a page that embeds the channel's live stream through the
 * YouTube iframe API is built and loaded. The page reports ready, player state and errors to a Bk
 * object, and defines bkVol, bkPause, bkPlay, bkToggle and bkMutedPlay for later calls.
 */
package com.renlator.player

internal class YtViewLiveStart(private val my: Int, private val ytView: YtView, private val channel: Channel, private val cid: String) : (YtVideo?) -> Unit {
            override fun invoke(v: YtVideo?) {
            // An answer counts only if gen still equals the value captured as my and the view
            // shows the same channel; otherwise it belongs to an earlier request.
            val gen = ytView.gen; if (my != gen || ytView.channel != channel) return
            if (v != null) ytView.load(v, 0, 0, 0) else {
                // Muted is sent as volume 0; the level is applied on ready and again 1.5 s after
                // bkMutedPlay unmutes.
                val mt = ytView.muted; val vl = ytView.volume
                // A failed load of the iframe_api script reaches Bk.error as -4.
                val c = "\n<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                        "<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;pointer-events:none}#p{position:absolute;left:0;top:0;width:100%;height:100%;border:0;pointer-events:none}</style></head>\n" +
                        "<body><iframe id=\"p\" allow=\"autoplay; encrypted-media\" src=\"https://www.youtube.com/embed/live_stream?channel=$cid&autoplay=1&controls=0&playsinline=1&rel=0&fs=0&iv_load_policy=3&disablekb=1&cc_load_policy=0&enablejsapi=1&origin=https://www.origin.example\"></iframe>" +
                        "<script>\nvar pl=null,ready=false;\n" +
                        "function onYouTubeIframeAPIReady(){\n" +
                        " pl=new YT.Player('p',{events:{\n" +
                        "   onReady:function(e){ready=true;try{e.target.setVolume(${if (mt) 0 else vl});e.target.unMute();}catch(x){} e.target.playVideo(); Bk.ready(0);},\n" +
                        "   onStateChange:function(e){Bk.state(e.data);},\n" +
                        "   onError:function(e){Bk.error(e.data);} }});\n}\n" +
                        "var t=document.createElement('script');t.src='https://www.youtube.com/iframe_api';t.onerror=function(){Bk.error(-4)};document.head.appendChild(t);\n" +
                        "function bkVol(v){try{if(pl&&ready){if(v<=0){pl.mute();}else{pl.unMute();pl.setVolume(v);}}}catch(x){}}\n" +
                        "function bkPause(){try{pl&&pl.pauseVideo()}catch(x){}}\nfunction bkPlay(){try{pl&&pl.playVideo()}catch(x){}}\n" +
                        "function bkToggle(){try{if(pl){if(pl.getPlayerState()==1)pl.pauseVideo();else pl.playVideo();}}catch(x){}}\n" +
                        "function bkMutedPlay(){try{if(pl){pl.mute();pl.playVideo();setTimeout(function(){try{pl.unMute();pl.setVolume(${if (mt) 0 else vl});}catch(x){}},1500);}}catch(x){}}\n" +
                        "</script></body></html>"
                ytView.loadPage(c, "live $cid", null)
            }
        }    }
