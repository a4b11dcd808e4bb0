/*
 * Base for banner views that subclasses describe by layout id, stub id, enabled flag and an
 * onViewCreated hook. A banner is placed either by inflating the activity's ViewStub in place or
 * by inflating a standalone view and adding it to a container. On tablets, an added view also gets
 * a delayed slide animation up or down. The onViewCreated result decides acceptance only in the
 * stub path; createView ignores it.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlidingBanner
{
    boolean shown;
    AdNetworkCallback listener;

    /**
     * Inflates with no parent, so the root's layout params from the layout file are not applied.
     * Returns null when disabled or when the inflater is null.
     */
    public View createView(LayoutInflater inflater)
    {
        View view = null;
        int layoutId = getLayoutId();
        if(isEnabled() && inflater != null)
        {
            view = inflater.inflate(layoutId, null);
            if(view != null)
            {
                onViewCreated(view);
            }
        }
        return view;
    }

    protected abstract boolean isEnabled();

    public boolean inflateInto(Activity activity)
    {
        boolean accepted = false;
        if(isEnabled() && activity != null)
        {
            // getStubId names the ViewStub in the activity layout; if it is absent, this returns
            // false without changing anything.
            ViewStub viewstub = (ViewStub)activity.findViewById(getStubId());
            if(activity != null && viewstub != null)
            {
                // When AdConfig reports ads disabled, nothing is inflated and the stub is hidden
                // below.
                if(AdConfig.isEnabled(activity))
                {
                    // Minimum height is 50 dp converted to pixels, rounded by adding 0.5 before
                    // truncating; at density 2.0 that is 100.5, giving 100.
                    int minHeight = activity == null ? 1 : (int)(50F * (activity == null ? 1.0F : activity.getResources().getDisplayMetrics().density) + 0.5F);
                    viewstub.setLayoutResource(getLayoutId());
                    // With View.NO_ID the inflated view keeps the id from its own layout.
                    viewstub.setInflatedId(View.NO_ID);
                    View view = viewstub.inflate();
                    if(view != null)
                    {
                        if(minHeight > 0)
                        {
                            view.setMinimumHeight(minHeight);
                        }
                        // The subclass hook decides acceptance; returning false hides the stub.
                        accepted = onViewCreated(view);
                    }
                }
                if(!accepted)
                {
                    // Hidden as GONE, so a failed banner takes no layout space.
                    viewstub.setVisibility(View.GONE);
                }
                // True only when the ad config allowed it, the view inflated and onViewCreated
                // accepted it.
                return accepted;
            }
        }
        return false;
    }

    /**
     * Returns true once the view is added, whatever the direction or device; the animation is only
     * scheduled on tablets.
     */
    public boolean slideIn(Activity activity, ViewGroup viewgroup, SlideDirection slidedirection)
    {
        if(activity == null || viewgroup == null)
        {
            return false;
        }
        View view = createView(activity.getLayoutInflater());
        if(view == null)
        {
            return false;
        }
        viewgroup.addView(view);

        switch(slidedirection)
        {
            // Any other direction adds the view without scheduling an animation.
            default:
                break;

            case DOWN:
                if(DeviceUtils.isTablet(activity))
                {
                    Handler handler = new Handler();
                    // Moves the view down by its own height (Y from 0 to 1.0 relative to self)
                    // over 500 ms with an accelerating curve; the AnimationStarter is posted 20
                    // seconds later.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
                    animation.setDuration(500L);
                    animation.setInterpolator(new AccelerateInterpolator(1.0F));
                    animation.setAnimationListener(new AnimationEndListener(view));
                    handler.postDelayed(new AnimationStarter(view, animation), 20000L);
                }
                break;

            case UP:
                if(DeviceUtils.isTablet(activity))
                {
                    Handler handler = new Handler();
                    // Same as DOWN but toward -1.0, so the view moves up by its own height.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1F);
                    animation.setDuration(500L);
                    animation.setInterpolator(new AccelerateInterpolator(1.0F));
                    animation.setAnimationListener(new AnimationEndListener(view));
                    handler.postDelayed(new AnimationStarter(view, animation), 20000L);
                }
                break;
        }
        return true;
    }

    protected abstract boolean onViewCreated(View view);

    protected abstract int getLayoutId();

    protected abstract int getStubId();
}
