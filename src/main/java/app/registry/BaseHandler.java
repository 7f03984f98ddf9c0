package app.registry;

import java.io.Serializable;

/**
 * 抽象基类，支持序列化
 */
public abstract class BaseHandler implements ClassLogger, Serializable {

    /**
     * 类名常量
     */
    private static final String CLASS_NAME = BaseHandler.class.getName();

}
