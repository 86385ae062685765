package com.xk72.charles.gui.settings;

final class PlaceholderHolder {
}
