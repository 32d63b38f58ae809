// Stand-in for NodeMedia's player view (see NodePlayer): a plain view the layout holds; it draws nothing.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodePlayerView extends FrameLayout {
	public enum RenderType { SURFACEVIEW }

	public enum UIViewContentMode { ScaleAspectFit }

	public NodePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderType(RenderType type) {
	}

	public void setUIViewContentMode(UIViewContentMode mode) {
	}
}
