/*
 * Pulls a header row down above the list to trigger a refresh. The header is inflated, measured
 * once and hidden with a top padding of minus its height. Touch moves while the first row is
 * showing take it through four states: done, drag, release to refresh and refreshing.
 * updateHeaderView redraws the header for each state, and the pull moves it by a third of the
 * finger's travel. Releasing past the threshold starts refreshing and calls the listener, and the
 * owner must call onRefreshComplete afterwards to hide the header again.
 */
package com.fennenix.antiporn.noroot.wifi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.util.Date;

public class MyListView extends ListView implements AbsListView.OnScrollListener  {
    private int headerWidth;
    private int headerHeight;
    private LinearLayout headerView;
    private ImageView arrowImage;
    private TextView tipsText;
    private TextView lastUpdatedText;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    // 用来保证startY的值在一个完整的touch事件中只被记录一次
    private boolean dragging;
    /**
     * Set on entering release-to-refresh, so that dropping back to drag plays the flip-down
     * animation once; it is cleared when that animation starts and on ACTION_UP.
     */
    private boolean needFlip;

    /**
     * Holds one of the STATE_ constants below; it starts at STATE_DONE.
     */
    private int refreshState;
    /**
     * Y of the touch where the current pull began; every distance is taken from here and divided
     * by 3.
     */
    private int dragStartY;

    private final static int STATE_RELEASE_TO_REFRESH = 0; // 松开刷新
    private final static int STATE_DRAG = 1; // 下拉刷新
    private final static int STATE_REFRESHING = 2; // 正在刷新
    private final static int STATE_DONE = 3;//普通状态

    private OnRefreshListener refreshListener;
    private boolean refreshEnabled;
    /**
     * Updated by onScroll; a pull can only begin while this is 0, meaning the header row is at the
     * top.
     */
    private int firstVisibleItem;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 根据当前的状态来更新header
     */
    private void updateHeaderView() {
        switch (refreshState) {
            case STATE_RELEASE_TO_REFRESH:
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(View.VISIBLE);

                arrowImage.clearAnimation();
                // The up-flip turns the arrow to point up, and setFillAfter keeps it there after
                // the animation ends.
                arrowImage.startAnimation(flipUpAnimation);
                tipsText.setText("松开刷新");
                break;
            case STATE_DRAG:
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.VISIBLE);
                // Only a return from release-to-refresh sets needFlip, so entering drag from the
                // done state does not rotate the arrow.
                if (needFlip) {
                    needFlip = false;
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnimation);
                }
                tipsText.setText("下拉刷新");
                break;
            case STATE_REFRESHING:
                // Zero top padding shows the whole header while the listener works.
                headerView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                tipsText.setText("正在刷新...");
                lastUpdatedText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(View.GONE);
                break;
            case STATE_DONE:
            	// A negative padding of the full measured height hides the header above the first
            	// row.
            	headerView.setPadding(0, -1 * headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                arrowImage.clearAnimation();
                arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
                tipsText.setText("下拉刷新");
                lastUpdatedText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initView(Context context) {
    	//去掉拖动时ListView默认的背景
    	this.setCacheColorHint(context.getResources().getColor(android.R.color.transparent));
    	
        inflater = LayoutInflater.from(context);
        // Inflated without a parent, so its layout params may be null; measureHeader copes with
        // that.
        headerView = (LinearLayout) inflater.inflate(R.layout.wifi_mylist_head, null);

        arrowImage = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
        arrowImage.setMinimumWidth(70);
        arrowImage.setMinimumHeight(50);
        progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);

        // Measured before it is attached, so that headerHeight is known for the padding maths.
        measureHeader(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();

        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();
        // Passing false makes the header unselectable. The header still takes list position 0, so
        // adapter rows start at position 1.
        addHeaderView(headerView, null, false);
        setOnScrollListener(this);
        //逆时针转向，以180度
        flipUpAnimation = new RotateAnimation(0, -180,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);  
        flipUpAnimation.setFillAfter(true);  
          
        flipDownAnimation = new RotateAnimation(-180, 0,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);  
        flipDownAnimation.setFillAfter(true);
        refreshState = STATE_DONE;
        refreshEnabled = false;
    }
    /**
     * 测量headView的大小
     */
    private void measureHeader(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 means unspecified with size 0, so no parent width limits the header.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is used exactly. WRAP_CONTENT and FILL_PARENT are negative
        // constants, so they fall to the unspecified branch and the header gets its natural
        // height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,  
                    View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    } 
    /**
     * 通知监听器开始刷新
     */
    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * The owner must call this when its refresh ends. Otherwise the state stays at refreshing, the
     * header stays open, and further pulls are ignored.
     */
    public void onRefreshComplete() {
        refreshState = STATE_DONE;
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        updateHeaderView();
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    	// Cached for onTouchEvent, which decides from it whether a pull may start.
    	this.firstVisibleItem = firstVisibleItem;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }
    
    /**
     * ListView触屏时，会被回调
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no listener set, every touch goes straight to the normal ListView handling.
        if (refreshEnabled){	//是否启用了下拉刷新监听器
        	switch(ev.getAction()){
	    	case MotionEvent.ACTION_DOWN://按下
	    		//在listview第一项显示的情况下，设置标志，记录起始位置
	    		if(firstVisibleItem == 0 && !dragging){
	    			dragging = true;
	    			dragStartY = (int)ev.getY();
	    		}
	    		break;
	    	case MotionEvent.ACTION_MOVE://按下移动
	    		int  yy = (int)ev.getY();
	    		// A gesture that begins lower and scrolls up until row 0 shows starts its pull
	    		// from the point reached on this move.
	    		if (!dragging && firstVisibleItem == 0) {//在listview第一项显示的情况下，设置标志，记录起始位置
	                dragging = true;
	                dragStartY = yy;
	            }
	    		
	    		//不在刷新状态时move才有意义
    			if(refreshState!= STATE_REFRESHING && dragging){
	    			if (refreshState == STATE_RELEASE_TO_REFRESH) {
	                    // setSelection(0) keeps the list pinned at its top while the header is
	                    // being pulled.
	                    setSelection(0);
	                    //判断这一次移动的距离大不大（不包括之前移动的距离）
	                    if (((yy -dragStartY)/3) < headerHeight && (yy - dragStartY) > 0) {
	                        refreshState = STATE_DRAG;
	                        updateHeaderView();  
	                    } else if (yy - dragStartY <= 0) {
	                        refreshState = STATE_DONE;
	                        updateHeaderView();
	                    }
	                }
                    if (refreshState == STATE_DRAG) {
	    	            setSelection(0);
	    	            //向下拉到了一定程度可以松开刷新了
	    	            if (((yy - dragStartY)/3) >= headerHeight) {
	    	                refreshState = STATE_RELEASE_TO_REFRESH;
	    	                needFlip = true;//回到下拉状态时把箭头转回
	    	                updateHeaderView();
	    	            } else if (yy - dragStartY <= 0) {
	    	                refreshState = STATE_DONE;
	    	                updateHeaderView();
	    	            }
	    	        }
                    // 从普通状态进入下拉刷新状态
                    if (refreshState == STATE_DONE && (yy - dragStartY) > 0) {
                        refreshState = STATE_DRAG;
                        updateHeaderView();
                    }
    	            if (refreshState == STATE_DRAG) {
                        // Example: with headerHeight 60 and a pull of 90 px, the padding is -60 +
                        // 30 = -30, so half the header shows.
                        headerView.setPadding(0, -1 * headerHeight + (yy - dragStartY)/3, 0, 0);
                    }
	            	if (refreshState == STATE_RELEASE_TO_REFRESH) {
	                    // This is the same formula; past the threshold it turns positive and
	                    // leaves extra space above the header.
	                    headerView.setPadding(0, (yy - dragStartY)/3 - headerHeight, 0, 0);
	                }
                    
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP://抬起
	    		 // Releasing in drag snaps the header shut. Releasing in release-to-refresh shows
	    		 // the progress state first and then calls the listener.
	    		 if (refreshState != STATE_REFRESHING) {
                     if (refreshState == STATE_DRAG) {
                         refreshState = STATE_DONE;
                         updateHeaderView();
                     }
                     if (refreshState == STATE_RELEASE_TO_REFRESH) {
                         refreshState = STATE_REFRESHING;
                         updateHeaderView();
                         notifyRefresh();
                     }
                 }
                 // Reset so the next gesture records its own start point.
                 dragging = false;
                 needFlip = false;
	    		break;
        	}
        }
        // The event always goes on to ListView, so scrolling and item clicks still work during a
        // pull.
        return super.onTouchEvent(ev);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Filling the time text here means the header shows a time even before the first refresh.
        lastUpdatedText.setText("最近更新:" + new Date().toLocaleString());
        super.setAdapter(adapter);
    }
    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        this.refreshListener = onRefreshListener;
        // Setting a listener is the only way to enable pulling. A null listener still enables it,
        // but notifyRefresh then does nothing.
        refreshEnabled = true;
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }
}
