package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page.ArticleLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the articles linked from the current page or spread, one title per row. A tap on a
 * row sends SELECT_ARTICLE_CMD with the row's ArticleLink to the Handler from setHandler.
 */
public class SelectArticleView extends LinearLayout {
    public static final int SELECT_ARTICLE_CMD = 7800;

    private Handler handler;
    private ArrayList<Article> articles;

    public SelectArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The articles of the book; a link's index selects its article here.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    /**
     * Replaces the rows with the titles of the linked articles.
     */
    public void showArticles(List<ArticleLink> links) {
        removeAllViews();
        for (final ArticleLink link : links) {
            android.widget.TextView row = new android.widget.TextView(getContext());
            row.setText(articles.get(link.getIndex()).getTitle());
            row.setTextColor(Color.BLACK);
            row.setTextSize(20);
            row.setPadding(16, 12, 16, 12);
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    handler.obtainMessage(SELECT_ARTICLE_CMD, link).sendToTarget();
                }
            });
            addView(row);
        }
    }
}
