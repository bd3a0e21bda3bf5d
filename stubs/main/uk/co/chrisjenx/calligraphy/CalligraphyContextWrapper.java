// Stand-in for the Calligraphy font library, which no registry serves: a working replacement
// written from this project's calls. TextViews inflated through a wrapped context get the font
// their fontPath attribute names, else the default font, from the assets.
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class CalligraphyContextWrapper extends ContextWrapper {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private LayoutInflater inflater;

    private CalligraphyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new FontInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    static View applyFont(View view, Context context, AttributeSet attrs) {
        // Only TextViews get a font, and the path is looked up in attrs, style and theme; the
        // library also checks textAppearance.
        if (view instanceof TextView) {
            CalligraphyConfig config = CalligraphyConfig.get();
            String path = config.fontPath;
            if (config.attrId != 0 && attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[]{config.attrId});
                String attrPath = a.getString(0);
                if (attrPath != null) {
                    path = attrPath;
                }
                a.recycle();
            }
            if (path != null) {
                try {
                    Typeface typeface = typefaces.get(path);
                    if (typeface == null) {
                        typeface = Typeface.createFromAsset(context.getAssets(), path);
                        typefaces.put(path, typeface);
                    }
                    ((TextView) view).setTypeface(typeface);
                } catch (RuntimeException e) {
                    Log.w("Calligraphy", "Can't load font " + path, e);
                }
            }
        }
        return view;
    }

    /**
     * Applies the font to what its factories and its own onCreateView make.
     */
    private static class FontInflater extends LayoutInflater {

        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

        FontInflater(LayoutInflater original, Context newContext) {
            super(original, newContext);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new FontInflater(this, newContext);
        }

        /**
         * Only Factory2 is wrapped, so views made by a factory given to setFactory or
         * setPrivateFactory get no font; the library's inflater wraps those too.
         */
        @Override
        public void setFactory2(final Factory2 factory) {
            super.setFactory2(new Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    return applyFont(factory.onCreateView(parent, name, context, attrs), context, attrs);
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    return applyFont(factory.onCreateView(name, context, attrs), context, attrs);
                }
            });
        }

        /**
         * Only tags without a dot come here, so views named by their full class and made by no
         * factory get no font; the library handles those too.
         */
        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            for (String prefix : PREFIXES) {
                try {
                    View view = createView(name, prefix, attrs);
                    if (view != null) {
                        return applyFont(view, getContext(), attrs);
                    }
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            return applyFont(super.onCreateView(name, attrs), getContext(), attrs);
        }
    }
}
