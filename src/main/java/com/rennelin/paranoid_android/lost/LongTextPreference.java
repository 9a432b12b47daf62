package com.rennelin.paranoid_android.lost;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A preference that shows its whole title, over as many lines as it takes, such as the message
 * preview. The gravity set here is applied to the title each time the row is bound.
 */
public class LongTextPreference extends Preference {

    /**
     * This is applied to the title on every bind, so any gravity the layout gives the title is
     * replaced, with NO_GRAVITY until setGravity is called.
     */
    private int mGravity = Gravity.NO_GRAVITY;

    public LongTextPreference(Context context) {
        this(context, null);
    }

    public LongTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.long_text_preference);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        // notifyChanged makes the list rebind the row, so a new gravity shows without reopening
        // the screen.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(android.R.id.title)).setGravity(mGravity);
    }
}
