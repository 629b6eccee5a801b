package cn.melmevio.leadeepAI;

/**
 * Mipmap resource ID holder. It declares no fields.
 */
public final class R$mipmap {
}
