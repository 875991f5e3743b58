/*
 * Provides the mod's shared SLF4J logger and a set of switches for debug logging. Each xxxInfo
 * helper forwards to logger.info only when its switch is true; every switch is false here, so all
 * of them drop their messages. Because the switches are constant static finals, classes that read
 * them directly get the value fixed when they are built, so changing one means rebuilding those
 * callers too.
 */
package minelio.hundred_years_war.main.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HywLogger {

    /**
     * Private so the class holds only static members.
     */
    private HywLogger() {}

    /**
     * One named logger shared across the mod, for example by FirstJoinHandler.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("HundredYearsWar");

    // 建造任务相关测试日志。
    public static final boolean ENABLE_BUILDING_TASK_LOG = false;
    /**
     * This switch and ENABLE_BUILDING_TASK_LOG have no helper in this class and are exposed only
     * as constants.
     */
    public static final boolean ENABLE_BUILD_TEMPLATE_LOG = false;

    // 自然生成与方块清除测试日志。
    public static final boolean ENABLE_NATURAL_GENERATION_DEBUG = false;
    /**
     * No helper in this class reads this switch.
     */
    public static final boolean ENABLE_BLOCK_CLEANUP_LOG = false;

    // 道路测试日志。
    public static final boolean ENABLE_ROAD_LOG = false;

    // 视觉转向测试日志。
    public static final boolean ENABLE_VISUAL_ROTATION_DEBUG = false;

    // 工程师转向与NPC测试日志。
    public static final boolean ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG = false;
    public static final boolean ENABLE_TACZ_NPC_ANIMATION_DEBUG = false;
    public static final boolean ENABLE_TACZ_NPC_TRACER_DEBUG = false;
    public static final boolean ENABLE_IRON_MAGE_DEBUG = false;

    // 阵营与交互测试日志。
    public static final boolean ENABLE_RELATION_TARGET_DEBUG = false;
    /**
     * No isXxxEnabled method exists for this switch, so callers can only read the public constant
     * directly.
     */
    public static final boolean ENABLE_RELATION_UI_DEBUG = false;

    // 移动与阵型测试日志。
    public static final boolean ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG = false;
    public static final boolean ENABLE_MOVE_ATTACK_NAV_DEBUG = false;
    /**
     * Not read within this class; its name pairs it with ENABLE_MOVE_ATTACK_NAV_DEBUG.
     */
    public static final int MOVE_ATTACK_NAV_LOG_INTERVAL_TICKS = 10;
    public static final boolean ENABLE_GROUP_PATH_DEBUG = false;
    public static final boolean ENABLE_FORM_MOVE_DEBUG = false;
    public static final boolean ENABLE_FORM_MOVE_STUCK_DEBUG = false;
    public static final boolean ENABLE_SET_FACING_FORMATION_DEBUG = false;
    /**
     * This limit and the two tick intervals below are not read within this class.
     */
    public static final int SET_FACING_FORMATION_SLOT_LOG_LIMIT = 4;
    public static final int SET_FACING_GOAL_LOG_INTERVAL_TICKS = 20;
    public static final int SET_FACING_CROSSING_LOG_INTERVAL_TICKS = 20;
    public static final boolean ENABLE_COMBINED_FORMATION_DEBUG = false;
    public static final int COMBINED_FORMATION_DETAIL_LOG_LIMIT = 128;

    // 骆驼控制与运输命令测试日志。
    public static final boolean ENABLE_CAMEL_CONTROL_DEBUG = false;
    /**
     * Like the other int values here, this and CAMEL_RIDING_ROTATION_LOG_INTERVAL_TICKS are not
     * read within this class.
     */
    public static final int CAMEL_CONTROL_LOG_INTERVAL_TICKS = 20;
    public static final boolean ENABLE_CAMEL_RIDING_ROTATION_DEBUG = false;
    public static final int CAMEL_RIDING_ROTATION_LOG_INTERVAL_TICKS = 1;
    public static final boolean ENABLE_TRANSPORT_ORDER_DEBUG = false;

    /**
     * The caller still builds the varargs array and evaluates its arguments even when the switch
     * is off; only the info call is skipped.
     */
    public static void roadInfo(Logger logger, String message, Object... args) {
        if (ENABLE_ROAD_LOG) {
            // Uses info level, so output also depends on the logger's configured level.
            logger.info(message, args);
        }
    }

    public static void naturalGenerationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_NATURAL_GENERATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void visualRotationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_VISUAL_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void siegeEngineerRotationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void taczNpcAnimationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_TACZ_NPC_ANIMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void taczNpcTracerInfo(Logger logger, String message, Object... args) {
        if (ENABLE_TACZ_NPC_TRACER_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void ironMageInfo(Logger logger, String message, Object... args) {
        if (ENABLE_IRON_MAGE_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void relationTargetInfo(Logger logger, String message, Object... args) {
        if (ENABLE_RELATION_TARGET_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void relationUiInfo(Logger logger, String message, Object... args) {
        if (ENABLE_RELATION_UI_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void moveToBlockArrivalInfo(Logger logger, String message, Object... args) {
        if (ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void moveAttackNavInfo(Logger logger, String message, Object... args) {
        if (ENABLE_MOVE_ATTACK_NAV_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void groupPathInfo(Logger logger, String message, Object... args) {
        if (ENABLE_GROUP_PATH_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void formMoveInfo(Logger logger, String message, Object... args) {
        if (ENABLE_FORM_MOVE_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void formMoveStuckInfo(Logger logger, String message, Object... args) {
        if (ENABLE_FORM_MOVE_STUCK_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void setFacingFormationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_SET_FACING_FORMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void combinedFormationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_COMBINED_FORMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void camelControlInfo(Logger logger, String message, Object... args) {
        if (ENABLE_CAMEL_CONTROL_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void camelRidingRotationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_CAMEL_RIDING_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    public static void transportOrderInfo(Logger logger, String message, Object... args) {
        if (ENABLE_TRANSPORT_ORDER_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Lets callers test the transport switch before building costly arguments, since
     * transportOrderInfo's arguments are evaluated before its own check.
     */
    public static boolean isTransportOrderDebugEnabled() {
        return ENABLE_TRANSPORT_ORDER_DEBUG;
    }
}
