/*
 * Request body for pinning or unpinning a document, validated to a non-null pinFlag between 0 and
 * 1 inclusive, with value-based equals, hashCode and toString over that one field.
 */
package com.weldanex.index.dto.personal;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

/**
 * 置顶/取消置顶请求。pinFlag 只能是 0 或 1。
 */
public class PersonalDocPinDTO {

    @NotNull(message = "置顶标志不能为空")
    @Min(value = 0, message = "pinFlag 只能是 0 或 1")
    @Max(value = 1, message = "pinFlag 只能是 0 或 1")
    private Integer pinFlag;

    public Integer getPinFlag() { return pinFlag; }
    public void setPinFlag(final Integer pinFlag) { this.pinFlag = pinFlag; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PersonalDocPinDTO)) return false;
        final PersonalDocPinDTO other = (PersonalDocPinDTO) o;
        // Equal only when the other object is a PersonalDocPinDTO whose canEqual accepts this one
        // and pinFlag matches, with null equal to null.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$pinFlag = this.getPinFlag();
        final java.lang.Object other$pinFlag = other.getPinFlag();
        if (this$pinFlag == null ? other$pinFlag != null : !this$pinFlag.equals(other$pinFlag)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof PersonalDocPinDTO; }

    /**
     * Integer.hashCode is the value itself, so pinFlag 0 hashes to 59, 1 to 60 and null to 102.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $pinFlag = this.getPinFlag();
        result = result * PRIME + ($pinFlag == null ? 43 : $pinFlag.hashCode());
        return result;
    }

    @Override
    public java.lang.String toString() {
        return "PersonalDocPinDTO(pinFlag=" + this.getPinFlag() + ")";
    }
}
