package com.zenrivo.easysquare;

/**
 * Plain activity without a drawer, with MainActivity's connectivity, language and back handling.
 */
public abstract class BaseActivity extends MainActivity {
}
