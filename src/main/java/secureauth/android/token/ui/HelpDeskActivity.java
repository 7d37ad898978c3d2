/*
 * Collects a help desk message and up to three picked images, then hands them to an email app.
 * onCreate wires a three-cell grid whose empty cells open the system image chooser with request
 * code 2. onActivityResult passes the chosen URIs, whether one or several, to the adapter, which
 * owns the screenshot list. The next button runs sendEmail. It builds one ACTION_SEND_MULTIPLE
 * intent from that list, the typed text and the address from the launching intent's
 * "help_desk_email" extra, and starts it with request code 3. When that request returns, the
 * activity goes back.
 */
package secureauth.android.token.ui;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import secureauth.android.token.cn.R;

import app.support.EmailApps;
import ui.BaseActivity;

public class HelpDeskActivity extends BaseActivity {

  private TextInputEditText messageBox;
  private ScreenshotAdapter screenshotAdapter;

  private void onNextClicked(String emailAddress, View view){
    sendEmail(emailAddress);
  }
  /**
   * EXTRA_ALLOW_MULTIPLE lets the picker return several images through ClipData. The result
   * arrives in onActivityResult under request code 2.
   */
  private void openImagePicker(){
    startActivityForResult(Intent.createChooser(
      new Intent(Intent.ACTION_PICK)
      .setType("image/*")
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),null),
            2);
  }

  /**
   * Keeps the clip items' URIs in order; the adapter then keeps only as many as fit under its
   * limit of three.
   */
  private void addPickedImages(ClipData clipData){
    if (clipData == null) return;
    ArrayList<Uri> uriList = new ArrayList<>();
    for (int i = 0, s = clipData.getItemCount(); i < s; ++i){
      uriList.add(clipData.getItemAt(i).getUri());
    }

    if (screenshotAdapter != null){
      screenshotAdapter.addScreenshots(uriList);
    }
  }

  /**
   * When EmailApps.queryEmailApps returns no apps, the method returns without sending, and the
   * activity stays open.
   */
  private void sendEmail(String emailAddress){
    List<ResolveInfo> emailApps = EmailApps.queryEmailApps(this);
    if (emailApps.size() == 0){
      return;
    }
    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress})
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, screenshotAdapter.screenshots)
      .putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.help_desk_subject))
      .putExtra(Intent.EXTRA_TEXT, messageBox.getText().toString());

    // Each clone is pinned to one returned app's package, so only those apps can handle the
    // message.
    List<Intent> emailAppIntents = new ArrayList<>();
    for (ResolveInfo info : emailApps){
      Intent emailAppIntent = (Intent) sendIntent.clone();
      emailAppIntent.setPackage(info.activityInfo.packageName);
      emailAppIntents.add(emailAppIntent);
    }

    // A single app is launched directly without a chooser. Otherwise the first intent becomes the
    // chooser's target and the rest go in as EXTRA_INITIAL_INTENTS. Because remove(0) runs before
    // toArray, the first app is not listed twice; with three apps, that gives one target plus two
    // initial intents.
    if (emailAppIntents.size() == 1){
      startActivityForResult(emailAppIntents.get(0),3);
    }else {
      startActivityForResult(
        Intent.createChooser(emailAppIntents.remove(0), null)
          .putExtra(Intent.EXTRA_INITIAL_INTENTS, emailAppIntents.toArray(new Parcelable[]{})),3);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A multi-select result arrives in ClipData and a single pick in getData(), so ClipData is
    // checked first.
    if (requestCode == 2){
      if (data != null){
        if (data.getClipData() != null){
          addPickedImages(data.getClipData());
        }else if (data.getData() != null){
          if (screenshotAdapter != null){
            screenshotAdapter.addScreenshot(data.getData());
          }
        }
      }
    }else if (requestCode == 3) {
      // Pop the activity after sending the help desk message.
      onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_help_desk);
    if (getSupportActionBar()!=null){
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // The adapter starts with a null list, which the add methods create on first use.
    screenshotAdapter = new ScreenshotAdapter(null, this::openImagePicker);
    RecyclerView recyclerView = findViewById(R.id.rv_screenshot);
    recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(),3));
    recyclerView.setAdapter(screenshotAdapter);

    // The launching intent must carry extras. The address is read once here and captured by the
    // click listener.
    final String emailAddress = getIntent().getExtras().getString("help_desk_email");
    messageBox = findViewById(R.id.text_box);
    findViewById(R.id.bt_next).setOnClickListener(view -> onNextClicked(emailAddress,view));
  }

  /**
   * Always shows three grid cells: one image cell (type 1) per stored screenshot, then add slots
   * (type 0). For example, with two screenshots, positions 0 and 1 show images and position 2 is
   * an add slot.
   */
  static class ScreenshotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    ArrayList<Uri> screenshots;
    private final OnAddClickListener addListener;

    public ScreenshotAdapter(ArrayList<Uri> screenshots, OnAddClickListener addListener) {
      this.screenshots = screenshots;
      this.addListener = addListener;
    }

    /**
     * notifyDataSetChanged rebinds every cell, so each remove listener's captured position matches
     * the shortened list again.
     */
    private void removeScreenshot(int pos){
      if (screenshots != null && !screenshots.isEmpty()){
        screenshots.remove(pos);
        notifyDataSetChanged();
      }
    }


    @Override
    public int getItemViewType(int position) {
      // A position is type 1 only while it indexes an existing screenshot.
      return screenshots != null && !screenshots.isEmpty() && screenshots.size() > position ? 1 : 0;
    }

    @Override
    public int getItemCount() {
      // Fixed at three, matching the cap that both add methods enforce.
      return 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder.getItemViewType() == 1){
        ScreenshotHolder screenshotHolder = (ScreenshotHolder)holder;
        screenshotHolder.bindImage(screenshots.get(position));
        screenshotHolder.bindRemoveListener(position);
      }else {
        EmptySlotHolder emptySlotHolder = (EmptySlotHolder)holder;
        emptySlotHolder.bindImage(R.drawable.ic_add);
        emptySlotHolder.bindAddListener(addListener);
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 1){
        return new ScreenshotHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_screenshot,parent,false));
      }else {
        return new EmptySlotHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_screenshot_empty,parent,false));
      }
    }


    void addScreenshot(Uri screenshot){
      if (screenshots ==null){
        screenshots = new ArrayList<>();
      }
      // Stop adding once the limit of 3 screenshots is reached
      if (screenshots.size() == 3) return;

      // Add and have the adapter know about the new data.
      screenshots.add(screenshot);
      notifyDataSetChanged();
    }

    void addScreenshots(ArrayList<Uri> screenshotsReceived){
      if (screenshotsReceived == null || screenshotsReceived.size() == 0){
        // No screenshots received: clear the list.
        screenshots = new ArrayList<>();
        notifyDataSetChanged();
        return;
      }
      if (screenshots == null){
        screenshots = new ArrayList<>();
      }
      // Ignore any picked images beyond the limit of 3.
      for (Uri uri : screenshotsReceived) {
        // Example: with one screenshot stored and four received, two are added and then the loop
        // stops.
        if (screenshots.size() == 3)
          break;
        screenshots.add(uri);
      }
      notifyDataSetChanged();
    }

    class ScreenshotHolder extends RecyclerView.ViewHolder{
      final ImageView imageView;
      final ImageButton removeButton;

      private void onRemoveClicked(int pos, View view){
        removeScreenshot(pos);
      }

      /**
       * The position is captured at bind time. It stays correct only because every list change
       * rebinds all cells.
       */
      private void bindRemoveListener(int pos){
        removeButton.setOnClickListener(view -> onRemoveClicked(pos,view));
      }

      private void bindImage(Uri imageUri){
        // Glide loads the URI's image into the view asynchronously.
        com.bumptech.glide.Glide.with(imageView).load(imageUri).into(imageView);
      }

      ScreenshotHolder(View view){
        super(view);
        imageView = view.findViewById(R.id.iv_screenshot);
        removeButton = view.findViewById(R.id.ib_remove);
      }
    }

    class EmptySlotHolder extends RecyclerView.ViewHolder{
      private final ImageView imageView;

      private void onAddClicked(OnAddClickListener listener, View view){
        listener.onAddRequested();
      }

      private void bindAddListener(OnAddClickListener listener){
        imageView.setOnClickListener(view -> onAddClicked(listener, view));
      }

      private void bindImage(int imageResource){
        imageView.setImageResource(imageResource);
      }

      EmptySlotHolder(View itemView) {
        super(itemView);
        // The empty-slot layout's root view must itself be an ImageView for this cast to hold.
        imageView = (ImageView) itemView;
      }
    }

    public interface OnAddClickListener{
      void onAddRequested();
    }
  }
}
