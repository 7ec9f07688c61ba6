/*
 * Holds the cell model of one coloring work. loadWork decodes the work image and keeps its gray
 * and color pixel arrays. It then builds one ColorBean per pixel with a screen-space cell
 * rectangle and reapplies saved drawn colors and clicks from the database. setColorCounts must be
 * called before loadWork, because loadWork looks up each pixel's color in that map.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseIntArray;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evdalio.pixelart.colorbynumber.bean.ColorBean;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.GreenDaoUtils;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.UserColorProperty;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PixelBoard {

    private String workName;

    /**
     * A value per ARGB color; each cell's bean receives the value of its own color, and a color
     * with no entry reads as 0.
     */
    private SparseIntArray colorCounts;
    private int[] grayPixels;
    /**
     * Both pixel arrays are row-major, index = width*y + x, and come from the same bitmap.
     */
    private int[] pixelColors;
    /**
     * Filled column by column, so list order differs from pixel index; beanByIndex finds a cell by
     * its index.
     */
    private ArrayList<ColorBean> colorBeans;
    private HashMap<Integer, ColorBean> beanByIndex;
    private ArrayList<Integer> clickHistory;
    /**
     * Screen width divided by image width, so at zoom 1 the grid spans the full screen width.
     */
    private float cellSize;

    private int width;
    private int height;

    //edit_activity
    private EditActivity editActivity;

    private float zoom;

    /**
     * Tries the app files directory first, then assets under offlinework/, then the asset root.
     */
    public void loadWork(String fileName, Context context){

        if (context instanceof EditActivity){
            editActivity = (EditActivity)context;
        }

        colorBeans = new ArrayList<>();
        beanByIndex = new HashMap<>();
        clickHistory = new ArrayList<>();
        this.workName = fileName;
        //获取像素方块的宽高等属性
        Bitmap workBitmap = BitmapUtils.loadFileBitmap(this.workName, context,1);
        if (workBitmap == null) {
            workBitmap = BitmapUtils.loadAssetBitmap("offlinework/" + workName, context);
        }
        if (workBitmap == null) {
            workBitmap = BitmapUtils.loadAssetBitmap(workName, context);
        }
        grayPixels = BitmapUtils.toGrayscalePixels(workBitmap);
        pixelColors = BitmapUtils.getPixelArray(workBitmap);

        //这里获取的Bitmap宽高是原始bitmap的宽高，而不是计算缩放后的宽和高
        width = workBitmap.getWidth();
        height = workBitmap.getHeight();
        Log.d("dev==original_width", width + "");
        Log.d("dev==original_height", height + "");

        // The bitmap is not used after this point; later steps rely only on the copied arrays and
        // the saved width and height.
        workBitmap.recycle();

        // With a 1080 px screen and a 40-pixel-wide image, each cell is 27 px.
        cellSize = (float) CommonUtils.getScreenWidth() / width;

        for (int i=0; i<width; i++){
            for (int j=0; j<height; j++){
                //每一个小bean的基本信息,包括位置等
                int index = width*j+i;
                ColorBean bean = new ColorBean(colorCounts.get(pixelColors[index]), pixelColors[index], grayPixels[index], index, 0, new RectF(i*cellSize, j*cellSize, i*cellSize+cellSize, j*cellSize+cellSize), i*cellSize, j*cellSize);

                //当该颜色的个数==0，需设置其左上右下
                if (colorCounts.get(pixelColors[index])==0){
                    // Neighbor values are copied only for interior columns and rows, and only when
                    // they are nonzero. A zero cell on an edge column gets no left or right value,
                    // and one on an edge row gets no top or bottom value.
                    if (i>0 && i<width-1){
                        if (colorCounts.get(pixelColors[index-1])>0){
                            bean.setColorNumLeft(colorCounts.get(pixelColors[index-1]));
                        }
                        if (colorCounts.get(pixelColors[index+1])>0){
                            bean.setColorNumRight(colorCounts.get(pixelColors[index+1]));
                        }
                    }
                    if (j>0 && j<height-1){
                        if (colorCounts.get(pixelColors[index-width])>0){
                            bean.setColorNumTop(colorCounts.get(pixelColors[index-width]));
                        }
                        if (colorCounts.get(pixelColors[index+width])>0){
                            bean.setColorNumBottom(colorCounts.get(pixelColors[index+width]));
                        }
                    }
                }

                beanByIndex.put(index,bean);
                colorBeans.add(bean);
            }
        }

        zoom = 1f;
        restoreProgress();
    }

    // 恢复保留的迭代进度
    private void restoreProgress() {
        // Progress is stored under the work name plus finish. JSON object keys are strings, so
        // each key is parsed back into a pixel index. Each restored click is appended in saved
        // order and calls onClickRestored once. Any exception stops the restore where it is, and
        // entries already applied stay applied.
        if (GreenDaoUtils.findUserWork(workName + "finish")!=null){
            UserColorProperty userColorProperty = GreenDaoUtils.findUserWork(workName + "finish");
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                HashMap<String, Integer> savedColors = objectMapper.readValue(userColorProperty.getColorJson(), HashMap.class);

                for (Map.Entry<String, Integer> entry : savedColors.entrySet()) {
                    int key = Integer.valueOf(entry.getKey());
                    Integer value = entry.getValue();
                    beanByIndex.get(key).setDrawColor(value);
                }


                ArrayList<Integer> savedClicks = objectMapper.readValue(userColorProperty.getClickJson(), ArrayList.class);

                for (int i = 0; i < savedClicks.size(); ++i) {
                    clickHistory.add(savedClicks.get(i));
                    editActivity.onClickRestored();

                }

            } catch (Exception e) {
                Log.d("dev==", e.getMessage() + "");
            }
        }

    }

    public void setColorCounts(SparseIntArray colorCounts) {
        this.colorCounts = colorCounts;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getWorkName() {
        return workName;
    }

    public ArrayList<Integer> getClickHistory() {
        return clickHistory;
    }

    public ArrayList<ColorBean> getColorBeans() {
        return colorBeans;
    }

    public HashMap<Integer, ColorBean> getBeanMap(){
        return beanByIndex;
    }

    public float getCellSize() {
        return cellSize;
    }

    public float getZoom(){
        return zoom;
    }
}
