/*
 * Orders SbTcpTemp.Node values by ascending Depth; equal depths compare as 0, so stable sorts keep
 * their original order.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.domain.SbTcpTemp;

import java.util.Comparator;

public class NodeComparator implements Comparator<SbTcpTemp.Node> {
	@Override
	public int compare(SbTcpTemp.Node o1, SbTcpTemp.Node o2) {
		if (o1.Depth > o2.Depth)
			return 1;
		else if (o1.Depth < o2.Depth)
			return -1;
		else 
			return 0;
	}
}
