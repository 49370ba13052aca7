/*
 * Glide callback for the profile photo: on failure it hides the image and on success it shows it,
 * and in both cases it clears the owner's photoLoading flag and recomputes the step, which can
 * move the screen out of LOADING.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;


class PhotoLoadListener implements RequestListener {
    final Crowdfunding_PreNewCampaign owner;

    PhotoLoadListener(Crowdfunding_PreNewCampaign owner) {
        this.owner = owner;
    }
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        ((ImageView) owner.findViewById(R.id.profilePhoto)).setAlpha(0);
        owner.photoLoading = false;
        owner.updateStep();
        // Returning false lets Glide continue its default handling of the request.
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        ((ImageView) owner.findViewById(R.id.profilePhoto)).setAlpha(1);
        owner.photoLoading = false;
        owner.updateStep();
        return false;
    }
}
