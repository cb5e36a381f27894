package com.facebook.imagepipeline.animated;

public final class R {

  private R() {}

  public static final class attr {
    private attr() {}
    public static int actualImageResource = 0x7f040023;
    public static int actualImageScaleType = 0x7f040024;
    public static int actualImageUri = 0x7f040025;
    public static int backgroundImage = 0x7f040039;
    public static int fadeDuration = 0x7f040120;
    public static int failureImage = 0x7f040121;
    public static int failureImageScaleType = 0x7f040122;
    public static int overlayImage = 0x7f0401ef;
    public static int placeholderImage = 0x7f0401ff;
    public static int placeholderImageScaleType = 0x7f040200;
    public static int pressedStateOverlayImage = 0x7f04020c;
    public static int progressBarAutoRotateInterval = 0x7f04020e;
    public static int progressBarImage = 0x7f04020f;
    public static int progressBarImageScaleType = 0x7f040210;
    public static int retryImage = 0x7f04021b;
    public static int retryImageScaleType = 0x7f04021c;
    public static int roundAsCircle = 0x7f04021f;
    public static int roundBottomEnd = 0x7f040220;
    public static int roundBottomLeft = 0x7f040221;
    public static int roundBottomRight = 0x7f040222;
    public static int roundBottomStart = 0x7f040223;
    public static int roundTopEnd = 0x7f040224;
    public static int roundTopLeft = 0x7f040225;
    public static int roundTopRight = 0x7f040226;
    public static int roundTopStart = 0x7f040227;
    public static int roundWithOverlayColor = 0x7f040228;
    public static int roundedCornerRadius = 0x7f040229;
    public static int roundingBorderColor = 0x7f04022a;
    public static int roundingBorderPadding = 0x7f04022b;
    public static int roundingBorderWidth = 0x7f04022c;
    public static int viewAspectRatio = 0x7f0402d7;
  }
  public static final class id {
    private id() {}
    public static int center = 0x7f090061;
    public static int centerCrop = 0x7f090062;
    public static int centerInside = 0x7f090063;
    public static int fitBottomStart = 0x7f0900a7;
    public static int fitCenter = 0x7f0900a8;
    public static int fitEnd = 0x7f0900a9;
    public static int fitStart = 0x7f0900aa;
    public static int fitXY = 0x7f0900ac;
    public static int focusCrop = 0x7f0900bb;
    public static int none = 0x7f090138;
  }
  public static final class styleable {
    private styleable() {}
    public static int GenericDraweeHierarchy_actualImageScaleType = 0;
    public static int GenericDraweeHierarchy_backgroundImage = 1;
    public static int GenericDraweeHierarchy_fadeDuration = 2;
    public static int GenericDraweeHierarchy_failureImage = 3;
    public static int GenericDraweeHierarchy_failureImageScaleType = 4;
    public static int GenericDraweeHierarchy_overlayImage = 5;
    public static int GenericDraweeHierarchy_placeholderImage = 6;
    public static int GenericDraweeHierarchy_placeholderImageScaleType = 7;
    public static int GenericDraweeHierarchy_pressedStateOverlayImage = 8;
    public static int GenericDraweeHierarchy_progressBarAutoRotateInterval = 9;
    public static int GenericDraweeHierarchy_progressBarImage = 10;
    public static int GenericDraweeHierarchy_progressBarImageScaleType = 11;
    public static int GenericDraweeHierarchy_retryImage = 12;
    public static int GenericDraweeHierarchy_retryImageScaleType = 13;
    public static int GenericDraweeHierarchy_roundAsCircle = 14;
    public static int GenericDraweeHierarchy_roundBottomEnd = 15;
    public static int GenericDraweeHierarchy_roundBottomLeft = 16;
    public static int GenericDraweeHierarchy_roundBottomRight = 17;
    public static int GenericDraweeHierarchy_roundBottomStart = 18;
    public static int GenericDraweeHierarchy_roundTopEnd = 19;
    public static int GenericDraweeHierarchy_roundTopLeft = 20;
    public static int GenericDraweeHierarchy_roundTopRight = 21;
    public static int GenericDraweeHierarchy_roundTopStart = 22;
    public static int GenericDraweeHierarchy_roundWithOverlayColor = 23;
    public static int GenericDraweeHierarchy_roundedCornerRadius = 24;
    public static int GenericDraweeHierarchy_roundingBorderColor = 25;
    public static int GenericDraweeHierarchy_roundingBorderPadding = 26;
    public static int GenericDraweeHierarchy_roundingBorderWidth = 27;
    public static int GenericDraweeHierarchy_viewAspectRatio = 28;
    public static int SimpleDraweeView_actualImageResource = 0;
    public static int SimpleDraweeView_actualImageScaleType = 1;
    public static int SimpleDraweeView_actualImageUri = 2;
    public static int SimpleDraweeView_backgroundImage = 3;
    public static int SimpleDraweeView_fadeDuration = 4;
    public static int SimpleDraweeView_failureImage = 5;
    public static int SimpleDraweeView_failureImageScaleType = 6;
    public static int SimpleDraweeView_overlayImage = 7;
    public static int SimpleDraweeView_placeholderImage = 8;
    public static int SimpleDraweeView_placeholderImageScaleType = 9;
    public static int SimpleDraweeView_pressedStateOverlayImage = 10;
    public static int SimpleDraweeView_progressBarAutoRotateInterval = 11;
    public static int SimpleDraweeView_progressBarImage = 12;
    public static int SimpleDraweeView_progressBarImageScaleType = 13;
    public static int SimpleDraweeView_retryImage = 14;
    public static int SimpleDraweeView_retryImageScaleType = 15;
    public static int SimpleDraweeView_roundAsCircle = 16;
    public static int SimpleDraweeView_roundBottomEnd = 17;
    public static int SimpleDraweeView_roundBottomLeft = 18;
    public static int SimpleDraweeView_roundBottomRight = 19;
    public static int SimpleDraweeView_roundBottomStart = 20;
    public static int SimpleDraweeView_roundTopEnd = 21;
    public static int SimpleDraweeView_roundTopLeft = 22;
    public static int SimpleDraweeView_roundTopRight = 23;
    public static int SimpleDraweeView_roundTopStart = 24;
    public static int SimpleDraweeView_roundWithOverlayColor = 25;
    public static int SimpleDraweeView_roundedCornerRadius = 26;
    public static int SimpleDraweeView_roundingBorderColor = 27;
    public static int SimpleDraweeView_roundingBorderPadding = 28;
    public static int SimpleDraweeView_roundingBorderWidth = 29;
    public static int SimpleDraweeView_viewAspectRatio = 30;
    public static int[] GenericDraweeHierarchy = {
      0x7f040024, 0x7f040039, 0x7f040120, 0x7f040121,
      0x7f040122, 0x7f0401ef, 0x7f0401ff, 0x7f040200,
      0x7f04020c, 0x7f04020e, 0x7f04020f, 0x7f040210,
      0x7f04021b, 0x7f04021c, 0x7f04021f, 0x7f040220,
      0x7f040221, 0x7f040222, 0x7f040223, 0x7f040224,
      0x7f040225, 0x7f040226, 0x7f040227, 0x7f040228,
      0x7f040229, 0x7f04022a, 0x7f04022b, 0x7f04022c,
      0x7f0402d7
    };
    public static int[] SimpleDraweeView = {
      0x7f040023, 0x7f040024, 0x7f040025, 0x7f040039,
      0x7f040120, 0x7f040121, 0x7f040122, 0x7f0401ef,
      0x7f0401ff, 0x7f040200, 0x7f04020c, 0x7f04020e,
      0x7f04020f, 0x7f040210, 0x7f04021b, 0x7f04021c,
      0x7f04021f, 0x7f040220, 0x7f040221, 0x7f040222,
      0x7f040223, 0x7f040224, 0x7f040225, 0x7f040226,
      0x7f040227, 0x7f040228, 0x7f040229, 0x7f04022a,
      0x7f04022b, 0x7f04022c, 0x7f0402d7
    };
  }
}
