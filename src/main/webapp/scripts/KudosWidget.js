var kudosWidgetLoaded = true;
