/*
 * Binds a list of NaviItem entries to the rows of a RecyclerView navigation menu.
 * onCreateViewHolder inflates the same row layout for every entry, and RowHolder keeps the row's
 * container, icon and label views. onBindViewHolder then styles each row by item type. A category
 * row gets no icon, light text and a 32-unit height. Any other row gets its image, dark text and a
 * 28-unit height. The adapter keeps the list it was given and reads it on every call.
 */
package app.navi;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import menu.NaviItem;

import java.util.List;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.common.method.CommonUtils;

public class NaviMenuAdapter extends RecyclerView.Adapter<NaviMenuAdapter.RowHolder> {

  /**
   * Both heights are passed to CommonUtils.dpToPx with the activity on each bind, and the result
   * becomes the row's layout height.
   */
  private final int categoryHeight = 32;

  private final int itemHeight = 28;

  private final RootActivityImpl activity;
  private final List<NaviItem>   items;

  private final int categoryTextColor = Color.rgb(225, 225, 225);
  private final int itemTextColor     = Color.rgb(26, 26, 26);

  public NaviMenuAdapter(RootActivityImpl activity, List<NaviItem> items) {

    this.activity = activity;
    this.items    = items;
  }

  /**
   * ビューホルダー class
   */
  public static class RowHolder extends RecyclerView.ViewHolder {

    private final LinearLayout layoutView;
    private final ImageView imageView;
    private final TextView textView;

    public RowHolder(View view) {

      super(view);

      // The click listener only logs the row's current adapter position and selects nothing.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.d("NaviMenuAdapter", "Element " + getAdapterPosition() + " clicked.");
        }
      });

      layoutView = (LinearLayout) view.findViewById(R.id.layoutView);
      imageView  = (ImageView) view.findViewById(R.id.imageView);
      textView   = (TextView) view.findViewById(R.id.textView);
    }

    public ImageView getImageView() {
      return imageView;
    }

    public LinearLayout getLayoutView() {
      return layoutView;
    }

    public TextView getTextView() {
      return textView;
    }
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {

    // RecyclerView supplies a position from 0 to getItemCount() - 1.
    NaviItem item = this.items.get(position);

    // Rows are recycled between categories and items, so each branch sets icon visibility, text
    // color and height again. Without that, a reused category row would keep its hidden icon.
    if (item.getType() == NaviItem.Type.CATEGORY) {

      holder.getImageView().setVisibility(View.GONE);
      holder.getTextView().setTextColor(categoryTextColor);

      holder.getLayoutView().getLayoutParams().height =
          CommonUtils.dpToPx(activity, categoryHeight);

    } else {

      holder.getImageView().setVisibility(View.VISIBLE);
      // The bitmap comes from CommonUtils.loadImage, given the item's image and the activity's
      // touch start X.
      holder.getImageView().setImageBitmap(CommonUtils.loadImage(item.getImage(), activity.getTouchStartX()));
      holder.getTextView().setTextColor(itemTextColor);

      holder.getLayoutView().getLayoutParams().height =
          CommonUtils.dpToPx(activity, itemHeight);
    }

    // Background color and title are set for both row types, from the item itself.
    holder.getLayoutView().setBackgroundColor(item.getBackgroundColor());
    holder.getTextView().setText(item.getTitle());
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent is
    // still passed so the row's layout parameters are read against it.
    View view = inflater.inflate(R.layout.doggys_navi_menu_list_row,
        parent,
        false);

    return new RowHolder(view);
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }
}
