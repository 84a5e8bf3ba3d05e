package org.lantenia.pd;

public final class R {
   private R() {}

   public static final class string {
      private string() {}

      public static int app_name = 2131296256;
   }

   public static final class layout {
      private layout() {}

      public static int issue_list = 2131165185;
      public static int issue_listent = 2131165186;
      public static int issue_view = 2131165187;
      public static int podcast_edit = 2131165194;
      public static int podcast_list = 2131165195;
      public static int podcast_listent = 2131165196;
   }

   public static final class drawable {
      private drawable() {}

      public static int icon = 2130968582;
   }

   public static final class menu {
      private menu() {}

      public static int issues_menu = 2131230720;
   }

   public static final class id {
      private id() {}

      public static int delete = 2131034153;
      public static int edit = 2131034155;
      public static int issue_check = 2131034160;
      public static int issue_date = 2131034161;
      public static int issue_new = 2131034162;
      public static int issue_title = 2131034163;
      public static int label = 2131034165;
      public static int label_lab = 2131034166;
      public static int listen = 2131034169;
      public static int podcast_label = 2131034174;
      public static int podcast_title = 2131034175;
      public static int podcast_updated = 2131034176;
      public static int refresh = 2131034177;
      public static int text = 2131034193;
      public static int title = 2131034196;
      public static int url = 2131034197;
      public static int url_lab = 2131034198;
   }

   public static final class xml {
      private xml() {}

      public static int provider_paths = 2131492864;
   }
}
