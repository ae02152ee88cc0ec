/*
 * Holds the idea page's text and an optional picture from the camera app. A result from the camera
 * replaces the shown picture only when it carries a URI. save builds the idea plan, sends it to
 * PlanningService through Helper.savePlan, and then resets the text, the picture URI and the
 * placeholder image so the page is ready again.
 */
package com.kh.planning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * The idea page of NewPlanActivity: a text and a picture from the camera app. Saving stores the
 * idea as a plan and clears the page.
 */
public class NewIdeaFragment extends TabFragment {
    private EditText IdeaText;
    private ImageView Picture;
    private Uri PictureUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View wholeView = inflater.inflate(R.layout.new_idea_fragment, container, false);
        IdeaText = (EditText) wholeView.findViewById(R.id.idea);
        Picture = (ImageView) wholeView.findViewById(R.id.picture);
        wholeView.findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No output location is given, so the picture's URI is taken from whatever the
                // camera app returns.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Constants.TakeIdeaPicture);
            }
        });
        return wholeView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.TakeIdeaPicture && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            PictureUri = data.getData();
            Picture.setImageURI(PictureUri);
        }
    }

    public boolean hasModified() {
        // Before the view exists there is nothing to lose, so the answer is false.
        return IdeaText != null && (IdeaText.getText().length() != 0 || PictureUri != null);
    }

    /**
     * An empty idea with no picture saves nothing.
     */
    public boolean save() {
        Plan idea = Plan.createIdea(IdeaText.getText().toString().trim(), PictureUri);
        if (idea == null) {
            return false;
        }
        Helper.savePlan(getActivity(), idea);
        // The page is cleared only after the plan is handed over, so a refused idea keeps the
        // user's input.
        IdeaText.setText("");
        PictureUri = null;
        Picture.setImageResource(R.drawable.access_camera);
        return true;
    }
}
