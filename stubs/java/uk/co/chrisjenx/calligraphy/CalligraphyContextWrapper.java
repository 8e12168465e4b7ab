/*
 * Stand-in for the Calligraphy font library (uk.co.chrisjenx.calligraphy), which no registry here
 * serves. An activity wraps its base context with wrap(); the layout inflater it then gets sets
 * the configured font on every TextView it inflates: the asset named by the view's font attribute
 * (CalligraphyConfig.getAttrId) when present, else the default font.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CalligraphyContextWrapper extends ContextWrapper {
    private FontLayoutInflater inflater;

    public CalligraphyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new FontLayoutInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    /** Sets the font on a TextView built from attrs; other views are left alone. */
    static void applyFont(View view, AttributeSet attrs) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        CalligraphyConfig config = CalligraphyConfig.get();
        String path = null;
        if (attrs != null && config.getAttrId() != 0) {
            TypedArray a = textView.getContext().obtainStyledAttributes(attrs, new int[] { config.getAttrId() });
            try {
                path = a.getString(0);
            } finally {
                a.recycle();
            }
        }
        if (path == null) {
            path = config.getFontPath();
        }
        if (path == null) {
            return;
        }
        Typeface typeface = TypefaceUtils.load(textView.getContext().getAssets(), path);
        if (typeface != null) {
            Typeface current = textView.getTypeface();
            textView.setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Inflater that passes each view it or its factories create through applyFont. Clones keep
     * the behaviour, so the inflater an activity makes from this one does too.
     */
    static class FontLayoutInflater extends LayoutInflater {
        private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

        FontLayoutInflater(LayoutInflater original, Context newContext) {
            super(original, newContext);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new FontLayoutInflater(this, newContext);
        }

        @Override
        public void setFactory2(Factory2 factory) {
            super.setFactory2(factory instanceof FontFactory ? factory : new FontFactory(factory, this));
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            View view = null;
            for (String prefix : PREFIXES) {
                try {
                    view = createView(name, prefix, attrs);
                    if (view != null) {
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            if (view == null) {
                view = super.onCreateView(name, attrs);
            }
            applyFont(view, attrs);
            return view;
        }
    }

    /** Asks the factory it wraps for the view, creates custom views itself, then sets the font. */
    static class FontFactory implements LayoutInflater.Factory2 {
        private final LayoutInflater.Factory2 delegate;
        private final LayoutInflater inflater;

        FontFactory(LayoutInflater.Factory2 delegate, LayoutInflater inflater) {
            this.delegate = delegate;
            this.inflater = inflater;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = delegate.onCreateView(parent, name, context, attrs);
            if (view == null && name.indexOf('.') != -1) {
                try {
                    view = inflater.createView(context, name, null, attrs);
                } catch (ClassNotFoundException e) {
                    view = null;
                }
            }
            if (view != null) {
                applyFont(view, attrs);
            }
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
