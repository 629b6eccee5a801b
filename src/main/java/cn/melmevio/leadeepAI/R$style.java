package cn.melmevio.leadeepAI;

/**
 * Style resource ID holder. It declares no fields.
 */
public final class R$style {
}
