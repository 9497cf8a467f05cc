/*
 * Builds a typed holder for the main screen's layout. Either `inflate` overload inflates the
 * layout and hands its root to `bind`, which finds the check box, button, progress bar, status
 * text and URL field by id and keeps them in public final fields. `getRoot` returns the ScrollView
 * at the top of that tree.
 */
package com.lorronex.reels.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.lorronex.reels.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox audioCheck;

  @NonNull
  public final MaterialButton downloadBtn;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextInputEditText urlInput;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialCheckBox audioCheck,
      @NonNull MaterialButton downloadBtn, @NonNull ProgressBar progress,
      @NonNull TextView status, @NonNull TextInputEditText urlInput) {
    this.rootView = rootView;
    this.audioCheck = audioCheck;
    this.downloadBtn = downloadBtn;
    this.progress = progress;
    this.status = status;
    this.urlInput = urlInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not added to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view by hand afterwards, so the root is
    // the inflated view and not the parent. When attachToParent is true, parent must be non-null
    // or `addView` throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its resource name.
    int id;
    // Every null check breaks out of this labelled block with `id` still set to the view that was
    // not found. The lines after the block use it for the error message; success returns from
    // inside the block.
    missingId: {
      id = R.id.audioCheck;
      MaterialCheckBox audioCheck = ViewBindings.findChildViewById(rootView, id);
      if (audioCheck == null) {
        break missingId;
      }

      id = R.id.downloadBtn;
      MaterialButton downloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadBtn == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.urlInput;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ScrollView) rootView, audioCheck, downloadBtn, progress,
          status, urlInput);
    }
    // Gives the full "package:type/entry" resource name rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
