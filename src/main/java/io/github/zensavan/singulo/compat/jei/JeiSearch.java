/*
 * Reads and writes the JEI ingredient filter text through a package-visible volatile runtime
 * reference, which each method copies into a local once so a single call uses one runtime.
 */
package io.github.zensavan.singulo.compat.jei;

import mezz.jei.api.runtime.IJeiRuntime;

import org.jspecify.annotations.Nullable;

/**
 * JEI のアイテムグリッド（{@code IngredientFilter}）の現在の検索テキストを読み書きする。
 * JEI のランタイムが未設定の間は、読み取りは null を返し、書き込みは何もしない。
 */
public final class JeiSearch {

  @Nullable static volatile IJeiRuntime runtime;

  private JeiSearch() {}

  @Nullable
  public static String get() {
    IJeiRuntime rt = runtime;
    return rt == null ? null : rt.getIngredientFilter().getFilterText();
  }

  public static void set(String text) {
    IJeiRuntime rt = runtime;
    // The text must be non-null because equals is called on it, and setFilterText is skipped when
    // the text already matches.
    if (rt != null && !text.equals(rt.getIngredientFilter().getFilterText()))
      rt.getIngredientFilter().setFilterText(text);
  }
}
