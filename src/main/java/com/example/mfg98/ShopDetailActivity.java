/*
 * Shows a product's detail images in a vertical layout, fetched over HTTP. onCreate works out the
 * usable width, binds the views and starts a background thread that downloads a JSON list of image
 * entries. The thread posts that list to the handler, which adds one placeholder ImageView per
 * image URL. It then downloads each image in turn and posts its index so the handler can decode
 * the bytes into the matching view. The views and byte arrays are paired only by position in two
 * parallel lists.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDetailActivity extends Activity{
    
	/**
	 * Message codes for the handler: the first carries the JSON array text, the second an Integer
	 * index into both lists.
	 */
	public static final int SHOW_GETIMGLIST = 0;
   
    public static final int SHOW_GETIMG = 1;
	
    private LinearLayout returnLyt,mainLyt;
    
	/**
	 * Screen width in pixels less a 15dp margin on each side, used only to size the fallback image
	 * as a square.
	 */
	int xWidth = 0;
	
	private String shop_id;
	
	/**
	 * Placeholder views, in the order the image URLs appear in the JSON array.
	 */
	private List<ImageView> shopDetailImgList = new ArrayList<ImageView>();
	
	/**
	 * Downloaded image bytes, appended by the worker thread in the same order as the views, so
	 * index i in one list matches index i in the other.
	 */
	private List<byte[]> shopDetailBpList = new ArrayList<byte[]>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopdetail);
        Display display = getWindowManager().getDefaultDisplay();
        xWidth = display.getWidth();
	    xWidth = xWidth - UserMsg.dip2px(this, 15)*2;
        initView();
        Intent intent = getIntent();
        shop_id = intent.getStringExtra("shopid");
        // The request is started only after initView, so mainLyt is set before any handler message
        // can add views to it.
        sendRequestWithShopDetailImg();
    }
     
    public void initView(){
    	returnLyt = (LinearLayout) findViewById(R.id.return_shopdetail);
    	returnLyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShopDetailActivity.this.finish();
			}
		});
    	mainLyt = (LinearLayout) findViewById(R.id.shopdetail_mainlyt);
    }
    
    /**
     * Runs on the main thread. The list message is sent before any image message, and one handler
     * delivers its messages in order, so the views exist before any index arrives.
     */
    private Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_GETIMGLIST:
                	// build the placeholder image views from the JSON list
                	String tem1 = msg.obj.toString();
                	getShopDetailImgList(tem1);
                    break;
                case SHOW_GETIMG:
                	// show the downloaded image in the view at the given index
                	int index = Integer.parseInt(msg.obj.toString());
                	// Skips an index that has no byte array or no view yet, for example when the
                	// view list was cut short by a parse error.
                	if (index < 0 || index >= shopDetailBpList.size() || index >= shopDetailImgList.size()) {
                		break;
                	}
                	byte[] b = shopDetailBpList.get(index);
                	Bitmap bp = BitmapFactory.decodeByteArray(b, 0, b.length);
                	ImageView v = shopDetailImgList.get(index);
                	v.setImageBitmap(bp);
                	break;
                default:
                	break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Parses the array text and adds a placeholder view for each entry whose URL ends in an image
     * extension, using the same filter as the download loop so view indexes match image indexes.
     */
    public void getShopDetailImgList(String data){
    	try {
    		JSONArray  arr = new JSONArray(data);
    		int len = arr.length();
    		for(int i=0;i<len;i++){
    			JSONObject json = arr.getJSONObject(i);
    			String tem_url = json.getString("img_url");
    			// A URL shorter than four characters throws here, and the empty catch below ends
    			// the loop and skips the fallback view as well.
    			String tem_head = tem_url.substring(0, 4);
    			if(!(tem_head.equals("http"))){
    				tem_url = "http://203.0.113.10:20165/"+tem_url;
    			}
    			// The extension is whatever follows the last dot: "pics/a.b/x.png" gives "png". A
    			// URL with no dot yields the whole URL, which does not match, so that entry gets
    			// no view.
    			String[] list = tem_url.split("\\.");
                String tem = list[list.length-1];
                // Only these exact spellings match, so "Jpg" or "gif" entries are skipped here and
                // in the download loop alike.
                if(tem.equals("jpg") || tem.equals("JPG") || tem.equals("png") || tem.equals("PNG") || tem.equals("bmp") || tem.equals("BMP") || tem.equals("JPEG") || tem.equals("jpeg")){
                	ImageView v = new ImageView(this);
        			v.setScaleType(ImageView.ScaleType.FIT_XY);
        			v.setBackgroundResource(R.drawable.index_goods_normal);
        			mainLyt.addView(v);
        			shopDetailImgList.add(v);
                }
    		}
    		// When no entry passed the filter, one square default image sized xWidth by xWidth is
    		// shown instead.
    		if(shopDetailImgList.size() == 0){
       	     	ImageView v = new ImageView(this);
       	     	v.setLayoutParams(new ViewGroup.LayoutParams(xWidth,xWidth));
       		    v.setBackgroundResource(R.drawable.shopdetail_image_normal);
       		    mainLyt.addView(v);
    		}
    	} catch (Exception e) {
		}
    	
    }
    
    
    
    /**
     * Runs on a new thread because the network calls here and in returnBitMap must stay off the
     * main thread.
     */
    private void sendRequestWithShopDetailImg() {
        new Thread(new Runnable() {          
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                try {
                    URL url = new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=goods&a=goodsdesc&goods_id="+shop_id);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    in = connection.getInputStream();
                    //对获取到的输入流进行读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();  //用于存储最终读取的数据
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String responseText = response.toString();
                    JSONObject dataJson = new JSONObject(responseText);
                    // The response must be an object whose "data" field holds the array text. That
                    // same text is both parsed here and sent to the handler.
                    String datas = dataJson.getString("data");
                    JSONArray  arr = new JSONArray(datas);
                    int datasLen = arr.length();
                    Message message = new Message();
                    message.what = SHOW_GETIMGLIST;
                    message.obj = datas;
                    handler.sendMessage(message);
                    // Counts only the entries that pass the image filter, so it matches the
                    // position of each view built from the same array.
                    int imgIndex = 0;
                    for(int i=0;i<datasLen;i++){
            			JSONObject json = arr.getJSONObject(i);
            			String tem_url = json.getString("img_url");
            			String tem_head = tem_url.substring(0, 4);
            			if(!(tem_head.equals("http"))){
            				tem_url = "http://203.0.113.10:20165/"+tem_url;
            			}
            			String[] list = tem_url.split("\\.");
                        String tem = list[list.length-1];
                        if(tem.equals("jpg") || tem.equals("JPG") || tem.equals("png") || tem.equals("PNG") || tem.equals("bmp") || tem.equals("BMP") || tem.equals("JPEG") || tem.equals("jpeg")){
        					// Each download blocks the thread. The bytes are added to the list
        					// before the index is posted, so the handler finds them when it checks
        					// the size.
        					byte[] bp = returnBitMap(tem_url);
        					shopDetailBpList.add(bp);
        					Message message1 = new Message();
        					message1.what = SHOW_GETIMG;
        					message1.obj = imgIndex;
        					imgIndex++;
        					handler.sendMessage(message1);
            			}
                    }
                   
                } catch (Exception e) {
                    e.printStackTrace();
          
                } finally {
                    // Runs on success and on failure, closing the JSON request. The image
                    // connections opened in returnBitMap are separate from this one.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (in != null){
                    	try {
                    		in.close();
                    	} catch (Exception e) {
                    		e.printStackTrace();
						}
                    }
                }
            }
            
 
        }).start();
	}
	
	// downloads the given URL and returns its raw bytes
	public byte[] returnBitMap(String url) {
		// Holds whatever bytes arrive before an IOException. A failed download can therefore
		// return a partial or empty array, and decodeByteArray then yields null, leaving the view
		// blank.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024];
	        int len;
	        while((len = is.read(buffer)) != -1){
	            output.write(buffer, 0, len);
	        }
	        is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  output.toByteArray();
	}
}
