package com.bn.nook.drpcommon.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.bn.nook.drpcommon.utils.html.JSHelper;
import com.bn.nook.drpcommon.views.ArticleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The articles gallery's adapter: a new ArticleView per request, so each view picks up the current
 * settings. Its web view loads the article from the open book, served by
 * DRPCommonActivity.getPluginData, and once loaded runs the helper script with the settings and
 * the scroll position kept for the article.
 */
public class ArticlesAdapter extends BaseAdapter {
    /** Article refs are relative to the book's OPS folder. */
    private static final String BASE_URL = "http://127.0.0.1/OPS/";

    private DRPCommonActivity context;
    private ArrayList<Article> articles;
    /** Scroll positions keyed by article ref; they outlive the views. */
    private Map<String, ArticleLastReadingPoint> points = new HashMap<String, ArticleLastReadingPoint>();
    private Map<String, Integer> failedCounts = new HashMap<String, Integer>();

    private ArticleView.IArticleViewCallback callback = new ArticleView.IArticleViewCallback() {
        public void onClose() {
            context.getHandler().obtainMessage(DRPCommonActivity.HIDE_TEXT_PREVIEW).sendToTarget();
        }

        public void webviewClicked() {
            context.getHandler().obtainMessage(DRPCommonActivity.SHOW_TOOLBAR_CMD).sendToTarget();
        }

        public void putPoint(String ref, ArticleLastReadingPoint point) {
            points.put(ref, point);
        }

        public ArticleLastReadingPoint getPoint(String ref) {
            return points.get(ref);
        }

        public int getFailedCount(String failingUrl) {
            Integer count = failedCounts.get(failingUrl);
            return count != null ? count : 0;
        }

        public void incrementFailedCount(String failingUrl) {
            failedCounts.put(failingUrl, getFailedCount(failingUrl) + 1);
        }
    };

    /**
     * path, fullsize and orientation are not needed: the articles come from the open book and the
     * views fill the gallery.
     */
    public ArticlesAdapter(DRPCommonActivity context, String path, ArrayList<Article> articles,
            boolean fullsize, int orientation) {
        this.context = context;
        this.articles = articles;
    }

    public int getCount() {
        return articles.size();
    }

    public Object getItem(int position) {
        return articles.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Article article = articles.get(position);
        ArticleView articleView = new ArticleView(context);
        articleView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        articleView.initialize(callback);

        WebView webView = (WebView) articleView.findViewById(R.id.web_view);
        webView.setTag(article.getRef());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    ArticleLastReadingPoint point = points.get(view.getTag());
                    view.loadUrl("javascript:" + context.getJsInjection()
                            + JSHelper.getOnLoadCompleteScript(context.getSettings(),
                                    point != null ? point.getScrollY() : -1));
                }
            }
        });
        webView.loadUrl(BASE_URL + article.getRef());
        return articleView;
    }

    /**
     * Rebuilds the views for the new screen; each goes back to its kept scroll position.
     */
    public void setOrientation(int orientation) {
        notifyDataSetChanged();
    }
}
