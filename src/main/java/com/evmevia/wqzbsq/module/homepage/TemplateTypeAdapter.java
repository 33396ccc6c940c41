/*
 * Shows template categories as text rows, each with a small icon that loads asynchronously and
 * sits to the left of the name. getView reuses a tagged ViewHolder, sets the category name and a
 * text colour that sets the emotion category apart, then asks the loader manager for the icon. The
 * holder itself travels with the request and comes back in the callback. The callback attaches the
 * icon only if that holder still shows the same category, so a row recycled during a load never
 * gets another row's image.
 */
package com.evmevia.wqzbsq.module.homepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.module.homepage.vo.TemplateTypeVo;
import com.evmevia.wqzbsq.msg.TemplateTypeS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

import java.util.List;

public class TemplateTypeAdapter extends BaseAdapter {

    public static class ViewHolder {
        public TextView textView;
        /**
         * Records which item the row currently shows; the image callback compares against this
         * reference.
         */
        public TemplateTypeVo templateTypeVo;
    }

    private List<TemplateTypeVo> templateTypeVoList;
    private Context context;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public TemplateTypeAdapter(Context context, List<TemplateTypeVo> templateTypeVoList) {
        this.context = context;
        this.templateTypeVoList = templateTypeVoList;
    }

    @Override
    public int getCount() {
        return templateTypeVoList.size();
    }

    @Override
    public Object getItem(int i) {
        return templateTypeVoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A view without a tag is not reused; a fresh row is inflated instead.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.template_type_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.textview1);
            view.setTag(holder);
        }

        TemplateTypeVo templateTypeVo = (TemplateTypeVo) getItem(position);
        TemplateTypeS2C data = templateTypeVo.getTemplateTypeS2C();
        holder.textView.setText(data.TypeName);
        // The emotion category gets its own text colour; all others are white.
        if (data.TypeId == AppConfig.EMOTION_ID) {
            holder.textView.setTextColor(context.getResources().getColor(R.color.biaoqing));
        } else {
            holder.textView.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.templateTypeVo = templateTypeVo;
        // Removes any icon left over from the row's previous item before the new load finishes.
        holder.textView.setCompoundDrawables(null, null, null, null);
        String url = UrlUtil.encodeUrlName(data.ImgUrl);
        GG.loaderMgr.loadImageByHttpByScale(GG.configMgr.getImgServer() + url, new ImageCallback2() {

            @Override
            public void imageLoaded(final Bitmap bitmap, Object data) {
                ViewHolder _holder = (ViewHolder) data;
                // Identity check: if the row was rebound to another item while loading, the late
                // bitmap is dropped.
                if (bitmap != null && _holder.templateTypeVo == templateTypeVo) {
                    Drawable drawable = new BitmapDrawable(context.getResources(),
                            Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
                                    bitmap.getHeight(), true));
                    // The bounds place the icon from 9 to 31 dp horizontally and from 0 to 22 dp
                    // vertically, a 22 by 22 dp square moved 9 dp to the right.
                    drawable.setBounds((int) Utils.convertDip2Pixels(context, 9.0F), 0,
                            (int) Utils.convertDip2Pixels(context, 31.0F),
                            (int) Utils.convertDip2Pixels(context, 22.0F));
                    _holder.textView.setCompoundDrawables(drawable, null, null, null);
                }

            }
        }, 1, holder);
        return view;
    }
}
