package com.zenrivo.easysquare.controller.separatorfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a separator: only the common field state (visibility).
 */
public interface SeparatorFieldView extends BaseFieldView {
}
