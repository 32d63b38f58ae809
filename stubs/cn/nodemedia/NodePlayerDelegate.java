// Stand-in for NodeMedia's player, which no registry here serves (see NodePlayer).
package cn.nodemedia;

public interface NodePlayerDelegate {
	void onEventCallback(NodePlayer player, int event, String msg);
}
