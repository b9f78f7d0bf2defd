/*
 * Shows an introduction screen whose text is the explanation_tip string resource parsed as HTML,
 * with its links made clickable.
 */
package com.telnonor.client.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.telnonor.client.R;

/**
 * 简介
 */
public class ExplanationActivity extends BaseActionBarActivity {
    private TextView explanationContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explanation);
        explanationContent = (TextView)findViewById(R.id.explanationTextView);
        String text = getString(R.string.explanation_tip);
        // Html.fromHtml turns the markup into styled spans, and LinkMovementMethod lets taps on
        // link spans open them.
        Spanned html = Html.fromHtml(text);
        explanationContent.setText(html);
        explanationContent.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
