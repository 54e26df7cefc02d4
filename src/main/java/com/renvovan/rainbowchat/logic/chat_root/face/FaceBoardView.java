/*
 * Hosts the emoji panel under a chat input box. It inflates its layout, adds an EmojiPageFragment
 * to the face container once XML inflation finishes, and shows or hides that container. A button
 * listener from getFunctionBtnListener switches between the panel and the soft keyboard. A
 * keyboard-state listener hides the panel whenever the keyboard opens, so the two are not shown
 * together. The show and hide paths use inputET, and call mFaceListener without a null check when
 * layoutType is FACE. Both setters are therefore expected to be called first, and the context must
 * be a FragmentActivity.
 */
package com.renvovan.rainbowchat.logic.chat_root.face;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eva.android.ToolKits;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rainbowchat.utils.SoftKeyboardStateHelper;

@SuppressLint("InflateParams")
public class FaceBoardView extends LinearLayout implements SoftKeyboardStateHelper.SoftKeyboardStateListener
{
    public static final int LAYOUT_TYPE_HIDE = 0;
    public static final int LAYOUT_TYPE_FACE = 1;

    private OnToolBoxListener mFaceListener;
    /**
     * Records which panel the last button asked for. Hiding does not reset it, so the next click
     * compares against it.
     */
    private int                    layoutType = LAYOUT_TYPE_HIDE;
    private LinearLayout            mRlFace; 
    private EmojiPageFragment emojiPageFragment;
    // 对应的EditView
    private EditText inputET;

    public FaceBoardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FaceBoardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public FaceBoardView(Context context)
    {
        this(context, null);
    }
    
    private Context context;

	public void setInputEt(EditText inputET) {
		this.inputET = inputET;
	}

	private void init(Context context)
    {
    	this.context = context;
        View view = inflate(context, R.layout.chatting_face_mainboard_view, null);
        addView(view);
    }

    @Override
    protected void onFinishInflate() {
        // Runs only when the view comes from XML. That is the point where mRlFace and the fragment
        // get created, so code that relies on them needs XML inflation.
        super.onFinishInflate();
        
        // 实现键盘聚变时的监听
        addKeyboardStateListener();
        
        initWidget();
    }
    
    /**
     * 实现键盘聚变时的监听。
     */
    private void addKeyboardStateListener() {
    	// Activity根布局view
        SoftKeyboardStateHelper mKeyboardHelper = new SoftKeyboardStateHelper(((Activity) getContext()).getWindow().getDecorView());
        // Watches the activity's decor view, so getContext() has to be an Activity.
        mKeyboardHelper.addSoftKeyboardStateListener(this);
    }
    
	@Override
	public void onSoftKeyboardOpened(int keyboardHeightInPx) {
		// 键盘显示后不希望显示本模块，所以隐藏它
		this.hideLayout();
	}

	@Override
	public void onSoftKeyboardClosed() {
	}
    
    private void initWidget()
    {
        mRlFace = findViewById(R.id.toolbox_layout_face);
        
        FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is placed inside this view's own face container through the host activity's
		// support FragmentManager.
		ft.add(R.id.toolbox_layout_face, emojiPageFragment = new EmojiPageFragment());
		// 提交修改  
		ft.commit();
    }

    private void changeLayout(final int index)
    {
        layoutType = index;
    }

    public OnClickListener getFunctionBtnListener(final int index)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A second click on the same button while the panel is visible returns to the
                // keyboard. Any other click hides the keyboard and shows the requested panel.
                if (isShow() && index == layoutType) {
                    hideLayout();
                    ToolKits.showInputMethod((Activity) context, inputET);
                } else {
                    ToolKits.hideInputMethod((Activity) context, inputET);
                    
                    changeLayout(index);
                    showLayout();

                    // 需要重新获取焦点，否则在表情和普通输入法交替间切换时，
                    // 尽管在输入中的插入点是正确的，但显示的效果可能如：
                    // "哈商品名[xx]    2哈哈"
                    inputET.requestFocus();
                }
            }
        };
    }

    public void showLayout()
    {
        ToolKits.hideInputMethod((Activity) context, inputET);

        if(layoutType == LAYOUT_TYPE_FACE ) {
        	mFaceListener.onShowFace();
        }
        
        // The container becomes visible 50 ms after the keyboard hide request rather than
        // immediately, and the listener is told again at that point.
        mRlFace.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRlFace.setVisibility(View.VISIBLE);
				if(mFaceListener != null){
					mFaceListener.onShowFace();
				}
			}
		}, 50);
    }
    
    public boolean isShow() {
        // Reads the container's real visibility, not layoutType.
        return mRlFace.getVisibility() == View.VISIBLE;
    }

    public void hideLayout()
    {
    	// 仅在表情面板当前可见时才进行隐藏
        if(isShow()) {
            //隐藏表情布局
            mRlFace.setVisibility(View.GONE);
            
            // Only the FACE type notifies the listener. HIDE and unknown values just leave the
            // container gone.
            switch (layoutType)
            {
                case LAYOUT_TYPE_HIDE:
                    break;
                case LAYOUT_TYPE_FACE:
                    mFaceListener.onHideFace();
                    break;
                default:
                    break;
            }
        } 
    }

    public void setOnOperationListener(FaceOnOperationListener onOperationListener) {
    	// Delegates to the fragment, which exists only after onFinishInflate.
    	emojiPageFragment.setOnOperationListener(onOperationListener);
	}

	public void setOnToolBoxListener(OnToolBoxListener listener)
    {
        this.mFaceListener = listener;
    }

    public interface OnToolBoxListener
    {
        void onShowFace();

        void onHideFace();
    }
    
 
    /**
     * 表情面板的操作接口。
     */
    public interface FaceOnOperationListener {
    	/**
    	 * 选中了某个表情时的回调方法。
    	 */
    	public void selectedIEmoji(FaceEntity emoji);
    	
    	/**
    	 * 选中了“退格”选项时的回调方法。
    	 */
    	public void selectedBackSpaceInIEmoji();
    }
}
