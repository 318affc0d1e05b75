/*
 * Receives a measurement's outcome: a result with its mapped device type, a process failure, or a
 * measurement error message.
 */
package cn.com.drasalor.scalelib.scale;

import cn.com.drasalor.scalelib.bean.EvaluationResultBean;

public interface IScaleStatus {
    void measuringSuccess(int deviceType, EvaluationResultBean evaluationResultBean);

    void measuringFailure(String measuredError);

    void measuredErro(String measuredError);
}
