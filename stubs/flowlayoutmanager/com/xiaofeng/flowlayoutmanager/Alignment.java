// Stand-in for FlowLayoutManager's Alignment: where each line's items sit.
package com.xiaofeng.flowlayoutmanager;

public enum Alignment {
    LEFT,
    RIGHT,
    CENTER
}
