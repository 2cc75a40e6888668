/*
 * Shows the upgrade screen by placing an UpgradeFragment in a full-size container.
 * createContentView copies the feature, dismissal kind and modal flag from the intent extras into
 * the fragment's arguments and commits the fragment into the container. In modal mode the toolbar
 * is hidden.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class UpgradeActivity extends MeterBaseActivity {

  @Override View createContentView() {
    View containerView = new SafeFrameLayout(this);
    // replace() targets the container by id, so the view needs a generated id before the
    // transaction is committed.
    int containerId = AppUtils.generateViewId();
    containerView.setId(containerId);
    containerView.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    UpgradeArgs args = new UpgradeArgs(getIntent());
    UpgradeFragment.UpgradeArguments fragmentArgs = new UpgradeFragment.UpgradeArguments();
    fragmentArgs.setFeature(args.getFeatureId());
    fragmentArgs.setDismissalKind(args.getDismissalKind());
    fragmentArgs.setModal(args.isModal());

    Fragment fragment = new UpgradeFragment();
    fragment.setArguments(fragmentArgs.getBundle());

    getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();

    // This reads the activity's own modal state, not the value just copied from the extras.
    if (isModal()) {
      setShowToolbar(false);
    }
    return containerView;
  }

  @Override void onContentReady() {
    super.onContentReady();
    setTitle(AppUtils.localize("EliteTitle"));
  }

  static final class UpgradeArgs extends ActivityIntentExtras {
    UpgradeArgs() {
      super(UpgradeActivity.class);
    }
    UpgradeArgs(Intent source) {
      super(source);
    }

    String getDismissalKind() {
      return intent().getStringExtra(prefixedKey("dismissalKind"));
    }
    Feature getFeatureId() {
      // A missing featureID falls back to Feature.None's id before it is mapped to a Feature.
      return Feature.fromId(intent().getIntExtra(prefixedKey("featureID"), Feature.None.getId()));
    }
    void setDismissalKind(String value) {
      intent().putExtra(prefixedKey("dismissalKind"), value);
    }
    void setFeatureId(Feature feature) {
      intent().putExtra(prefixedKey("featureID"), feature.getId());
    }
  }
}
