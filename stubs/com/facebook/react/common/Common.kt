/* Stand-in for React Native's com.facebook.react.common enums. */
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

enum class ReleaseLevel { STABLE }
