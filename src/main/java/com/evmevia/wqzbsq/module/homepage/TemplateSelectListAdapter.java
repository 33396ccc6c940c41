/*
 * Binds a list of TemplateS2C items to rows that show a memo title, a formatted use count and a
 * remote preview image loaded through Fresco. getView reuses row views through a ViewHolder kept
 * as the view tag, fills in the text, then passes the image address to loadImage. When the final
 * image arrives, its listener calls updateViewSize, which sets the image to picMaxSize wide and
 * keeps the picture's aspect ratio. All rows share picMaxSize; if it starts at zero or below, the
 * first getView call works it out from the parent's width and keeps it.
 */
package com.evmevia.wqzbsq.module.homepage;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import java.text.MessageFormat;
import java.util.List;

public class TemplateSelectListAdapter extends BaseAdapter
{
    private LayoutInflater      mInflater;
    private Context             mContext;
    /**
     * May be null, in which case getCount reports zero rows; setTemplateS2CList replaces the whole
     * reference.
     */
    private List<TemplateS2C>   templateS2CList;

    public class ViewHolder
    {
        TextView             titleTv;
        SimpleDraweeView imageIv;
        TextView             usedTimesTv;
        TemplateS2C          data;
    }

    /**
     * Pattern from the used_times string resource; MessageFormat fills it with each item's Hot
     * value.
     */
    private String       usedTimesStr;
    /**
     * Target image width in pixels for every row; a value at or below zero means it is derived
     * from the list's width on first use.
     */
    private int picMaxSize;

    public  TemplateSelectListAdapter(Context context, List<TemplateS2C> templateS2CList, int picMaxSize) {
        mContext = context;
        this.templateS2CList = templateS2CList;
        this.usedTimesStr = context.getString(R.string.used_times);

        mInflater = LayoutInflater.from(context);
        this.picMaxSize = picMaxSize;
    }

    public void setTemplateS2CList(List<TemplateS2C> templateS2CList) {
        this.templateS2CList = templateS2CList;
        // Redraws the list against the newly stored reference.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return templateS2CList!=null?templateS2CList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return templateS2CList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once and cached in the tag.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.template_list_item,null);
            holder = new ViewHolder();
            holder.titleTv = (TextView)convertView.findViewById(R.id.title);
            holder.imageIv = (SimpleDraweeView)convertView.findViewById(R.id.image);
            holder.usedTimesTv = (TextView) convertView.findViewById(R.id.used_times);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        TemplateS2C data = (TemplateS2C)getItem(position);
        holder.titleTv.setText(data.TemplateMemo);
        holder.usedTimesTv.setText(MessageFormat.format(usedTimesStr, data.Hot));
        holder.data = data;

        final String url = UrlUtil.encodeUrlName(data.TemplateDemoUrl);


        // Derives the width once from the parent: a 720-pixel parent gives 620 (a margin of 100),
        // a 300-pixel parent gives 260 (a margin of 40); later rows reuse the stored value.
        if(picMaxSize<=0){
            picMaxSize = parent.getWidth();
            picMaxSize = picMaxSize>400?picMaxSize-100:picMaxSize-40;
        }

            final SimpleDraweeView simpleDraweeView = holder.imageIv;

            // The image address is the configured image server prefix joined directly to the
            // encoded demo URL.
            loadImage(Uri.parse(GG.configMgr.getImgServer()+url), simpleDraweeView);

        return convertView;
    }

    /**加载图片，加载完成后按图片比例重新计算显示大小
     * */
    private void loadImage(Uri uri, final SimpleDraweeView simpleDraweeView) {
        // Only the final image triggers resizing; a null ImageInfo leaves the view at its current
        // size.
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>(){
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable final ImageInfo imageInfo,
                    @Nullable Animatable anim) {
                if (imageInfo == null) {
                    return;
                }
                TemplateSelectListAdapter.this.updateViewSize(imageInfo, simpleDraweeView);
            }
            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                TLog.error("Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // A failed load is reported with its request id and is not rethrown, so the row
                // keeps its previous size.
                TLog.postCatchedException(throwable,"loadImage:"+id);
            }
        };
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(uri)
                .build();
        simpleDraweeView.setController(controller);
    }



    /**
     * Height follows the source ratio, with the multiplication done before the integer division:
     * an 800x600 image at a width of 620 gives 600*620/800 = 465 pixels.
     */
    private void updateViewSize(ImageInfo imageinfo, SimpleDraweeView simpleDraweeView) {
        imageinfo.getHeight();
        imageinfo.getWidth();
        int width = picMaxSize;
        int height = imageinfo.getHeight() * width / imageinfo.getWidth();

        simpleDraweeView.getLayoutParams().height = height;
        simpleDraweeView.getLayoutParams().width = width;
        // Needed so the changed layout params take effect on screen.
        simpleDraweeView.requestLayout();
    }

}
