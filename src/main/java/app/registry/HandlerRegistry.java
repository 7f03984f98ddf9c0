/*
 * Caches one handler per class: getHandler calls the subclass's createHandler on a class's first
 * request and returns the stored handler afterwards.
 */
package app.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理器注册表
 */
public abstract class HandlerRegistry {

    protected String name;

    /**
     * 存储类与对应处理器的映射关系
     */
    private final Map<Object, ClassLogger> handlers;

    public HandlerRegistry(String name) {
        this.name = name;
        handlers = new ConcurrentHashMap<>();
    }

    /**
     * 解析类对应的处理器
     */
    private ClassLogger resolveHandler(Object key) {
        Class<?> targetType = (Class<?>) key;
        return createHandler(targetType);
    }

    protected void onClassRegistered(Class<?> targetType) {
        // 默认实现为空
    }

    public abstract ClassLogger createHandler(Class<?> targetType);

    public ClassLogger getHandler(Class<?> targetType) {
        HandlerRegistry registry = this;
        // computeIfAbsent runs resolveHandler at most once per class, even under concurrent calls;
        // a null result is not stored, so that class is retried on the next call.
        return handlers.computeIfAbsent(targetType, cls -> registry.resolveHandler(cls));
    }
}
