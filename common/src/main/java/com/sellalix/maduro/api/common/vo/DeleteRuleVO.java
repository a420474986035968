/*
 * Names one rule to delete: non-blank, at most 45 characters.
 */
package com.sellalix.maduro.api.common.vo;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

public record DeleteRuleVO(@NotBlank @Size(max = 45) String name) {
}
