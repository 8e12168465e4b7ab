/*
 * A single shared instance holds HTML content for a WebView preview and passes edited files to the
 * page that owns the editor. setContent stores the text and, when an update is pending and the
 * view is on screen, posts a PreviewHtmlLoader to the handler. updateContent uploads a file
 * through the content handler.
 */
package com.belrazo.binder.board;

import android.os.Handler;
import android.webkit.WebView;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebContentManager {
     private static WebContentManager instance = null;
     /**
      * Created with the instance, so it is bound to the looper of the thread that first calls
      * getInstance.
      */
     private Handler handler = new Handler();
     private static Logger logger = LoggerFactory.getLogger(WebContentManager.class);
     private PageNode listener;
     private String content;
     private BasePage contentHandler;

     public WebView webView;

     public boolean ready = false;
     public boolean pendingUpdate = false;

     private WebContentManager()
     {

     }

     public String getContent()
     {
          // Missing content reads as an empty string, never null.
          return this.content == null?"":this.content;
     }

     public void setContent(String content)
     {
          this.content = content;
          // The pending flag is cleared even when the view is hidden, and in that case no load is
          // posted for the update.
          if(this.pendingUpdate) {
               this.pendingUpdate = false;
               if(this.webView != null && this.webView.isShown()) {
                    this.handler.post(new PreviewHtmlLoader(this));
               }
          }

     }

     public void setContentHandler(BasePage contentHandler) {
          this.contentHandler = contentHandler;
     }

     public PageNode getListener()
     {
          return this.listener;
     }

     public void setListener(PageNode l) {
          this.listener = l;
     }

     public static synchronized WebContentManager getInstance() {
          if(null == instance) {
               instance = new WebContentManager();
          }
          return instance;
     }

     public void updateContent(File src) {
          if(this.contentHandler != null) {
               // The upload result is only logged, and the editor is removed either way; with no
               // content handler the call does nothing.
               int result = this.contentHandler.uploadFile(src.getAbsolutePath());
               logger.info("updateContent(), result = " + result);
               this.contentHandler.removeEditor();
          }
     }

     /**
      * Content, webView and pendingUpdate survive a reset.
      */
     public synchronized void reset()
     {
          this.listener = null;
          this.contentHandler = null;
          this.ready = false;
     }
}
