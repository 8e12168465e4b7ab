package com.belrazo.binder.widget;

/**
 * A pager adapter that gives the icon an IconPageIndicator shows for each page.
 */
public interface SpanSource {

    /** The drawable resource of the indicator icon of this page (a state list: selected or not). */
    int getSpan(int position);
}
