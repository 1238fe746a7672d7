/*
 * Declares five scope constants; the enum has no fields or behaviour of its own.
 */
package net.ai.mt.agent.inject;

/** 注入的生效范围。 */
public enum InjectScope {
    ONCE_PER_SESSION,
    ONCE_PER_MODE,
    ONCE_IN_STANDARD,
    EVERY_ROUND,
    APP_RELOAD
}
