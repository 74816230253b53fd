package androidx.coordinatorlayout;

public final class R {

  private R() {
  }

  public static final class attr {

    public static int coordinatorLayoutStyle = 2130903143;

    public static int keylines = 2130903203;

    public static int layout_anchor = 2130903207;

    public static int layout_anchorGravity = 2130903208;

    public static int layout_behavior = 2130903209;

    public static int layout_dodgeInsetEdges = 2130903210;

    public static int layout_insetEdge = 2130903211;

    public static int layout_keyline = 2130903212;

    public static int statusBarBackground = 2130903283;

    private attr() {
    }
  }

  public static final class id {

    public static int bottom = 2131230788;

    public static int end = 2131230811;

    public static int left = 2131230836;

    public static int none = 2131230846;

    public static int right = 2131230863;

    public static int start = 2131230893;

    public static int top = 2131230919;

    private id() {
    }
  }

  public static final class style {

    public static int Widget_Support_CoordinatorLayout = 2131624299;

    private style() {
    }
  }

  public static final class styleable {

    public static int[] CoordinatorLayout = {2130903203, 2130903283};

    public static int CoordinatorLayout_Layout_android_layout_gravity;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int[] CoordinatorLayout_Layout = {16842931, 2130903207, 2130903208, 2130903209, 2130903210,
        2130903211, 2130903212};

    public static int CoordinatorLayout_keylines;

    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {
    }
  }
}
