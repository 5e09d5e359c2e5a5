package com.selvarel.mall;

public final class R
{
  private R()
  {
  }

  public static final class drawable
  {
    public static int ic_launcher_foreground=0x7f040001;
    public static int ic_launcher_brand=0x7f040000;

    private drawable()
    {
    }
  }

  public static final class mipmap
  {
    public static int ic_launcher=0x7f080000;

    private mipmap()
    {
    }
  }

  public static final class color
  {
    public static int launcher_background=0x7f020000;

    private color()
    {
    }
  }

  public static final class style
  {
    public static int AppTheme=0x7f0a0000;

    private style()
    {
    }
  }
}
