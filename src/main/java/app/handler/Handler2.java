package app.handler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.CoroutineContext;

/**
 * 处理器接口
 * @param <T> 数据类型
 */
public interface Handler2<T> {
    /**
     * 判断是否匹配指定对象和数据
     * @param targetClass 目标对象
     * @param data 数据
     * @return 如果匹配返回true
     */
    boolean matches(@NotNull Object targetClass, @Nullable Object data);

    /**
     * 处理指定数据
     * @param data 待处理的数据
     */
    void handle(@Nullable Object data);

    /**
     * 获取执行上下文
     * @return 执行上下文
     */
    @NotNull
    CoroutineContext getContext();
}
