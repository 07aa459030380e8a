package views;

import android.view.View;

/** A test on one view, as CommonUtils.anyViewMatches walks a view tree. */
public interface ViewPredicate {
    boolean test(View view);
}
