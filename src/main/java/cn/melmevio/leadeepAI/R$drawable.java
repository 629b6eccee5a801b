package cn.melmevio.leadeepAI;

/**
 * Drawable resource ID holder. It declares no fields.
 */
public final class R$drawable {
}
